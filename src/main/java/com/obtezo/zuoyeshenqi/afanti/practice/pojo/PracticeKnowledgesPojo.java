/*
 * Root holder of the knowledge tree; each entry's children lead down to the deeper levels.
 */
package com.obtezo.zuoyeshenqi.afanti.practice.pojo;

import java.util.List;

/**
 * The knowledge tree of a stage and subject: its top-level points.
 */
public class PracticeKnowledgesPojo {
    public List<PracticeKnowledgePojo> items;
}
