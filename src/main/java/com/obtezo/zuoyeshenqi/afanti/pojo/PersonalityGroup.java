/*
 * A named group of PersonalityItem rows. The group name is bound to the JSON key g_name by
 * @JsonField, while the items list carries no annotation and keeps its field name.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

import unnamed.JsonField;

public class PersonalityGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	@JsonField(name = "g_name")
	private String groupName;   //个性化设置的分组名字
	private List<PersonalityItem> items;  //每一个分组的子item

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Returns the stored list itself with no copy, so changes made by the caller show in this
	 * group; it is null until set.
	 */
	public List<PersonalityItem> getItems() {
		return items;
	}

	public void setItems(List<PersonalityItem> items) {
		this.items = items;
	}

}
