/*
 * Serializable record of one whiteboard page: an image detail plus copy-on-write lists of lines
 * and texts that can be read while other threads add to them; toString reports only the two list
 * sizes.
 */
package com.obtezo.zuoyeshenqi.afanti.whiteboard;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

public class WhiteBoardPageData implements Serializable {
	private static final long serialVersionUID = 1L;

	public WhiteBoardSocketData.WBMessageImageDetail image; // 保存详情
	public CopyOnWriteArrayList<WhiteBoardSocketData.WBMessageLineDetail> lines = new CopyOnWriteArrayList<>();
	public CopyOnWriteArrayList<WhiteBoardSocketData.WBMessageTextDetail> texts = new CopyOnWriteArrayList<>();

	@Override
	public String toString() {
		return "line:"+lines.size()+",texts:"+texts.size();
	}
}
