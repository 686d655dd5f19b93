/*
 * A recursive node: children holds points of the same type, so the tree can be any number of
 * levels deep.
 */
package com.obtezo.zuoyeshenqi.afanti.practice.pojo;

import java.util.List;

/**
 * A knowledge point of the handout tree, with its sub-points.
 */
public class PracticeKnowledgePojo {
    public int id;
    public String name;
    public List<PracticeKnowledgePojo> children;
}
