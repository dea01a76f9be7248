/*
 * Parses the server's activity category tree (categories, each holding up to three nested levels
 * of conditions) into a list and records which entry at each level starts out selected.
 * parseFromServer builds the tree and marks defaults while reading. initActivityCategoryList walks
 * an existing tree and applies the same default rules again, then lets a caller-supplied index
 * override the category choice. The `selected` fields on the list, Condition1 and Condition2 are
 * shared state that both methods write and the UI side reads.
 */
package com.almelia.yidudao.bean;

import com.almelia.yidudao.AppException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCategoryList extends Entity {

	private List<ActivityCategory> actCtglist = new ArrayList<ActivityCategory>();

	private Result validate;

	/**
	 * Index into actCtglist of the chosen category; -1 means none, which is what remains when no
	 * category has isDefault == 1.
	 */
	public int selected = -1;

	public int getActivityCtgCount() {
		return actCtglist.size();
	}

	public List<ActivityCategory> getActivityCategoryList() {
		return actCtglist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	/*
	 * 初始化选项的选择状态
	 */
	public static void initActivityCategoryList(ActivityCategoryList actCtgList,
			int actCtgSelected) {
		// Same default rules as parseFromServer. A category is chosen when isDefault == 1. A
		// Condition1 selects the Condition2 whose code equals its own. A Condition2 selects a
		// Condition3 with isDefault == 1. When several entries qualify, the last index wins,
		// because each match overwrites the one before.
		for (int i = 0; i < actCtgList.getActivityCtgCount(); i++) {
			ActivityCategory actCtg = actCtgList.getActivityCategoryList()
					.get(i);
			if (actCtg.getIsDefault() == 1) {
				actCtgList.selected = i;
			}
			for (int j = 0; j < actCtg.getCond1Lst().size(); j++) {
				ActivityCategory.Condition1 cond1 = actCtg.getCond1Lst().get(j);
				for (int k = 0; k < cond1.cond2Lst.size(); k++) {
					ActivityCategory.Condition2 cond2 = cond1.cond2Lst.get(k);
					if (cond2.code.equals(cond1.code)) {
						cond1.selected = k;
					}
					for (int l = 0; l < cond2.cond3Lst.size(); l++) {
						ActivityCategory.Condition3 cond3 = cond2.cond3Lst.get(l);
						if (cond3.isDefault == 1) {
							cond2.selected = l;
						}
					}
				}
			}
		}
		// The caller's index wins only when it is within range. For example, with 2 categories an
		// index of 3 or -1 is ignored and the default from the loop stays.
		if (actCtgSelected >= 0
				&& actCtgSelected < actCtgList.getActivityCtgCount()) {
			actCtgList.selected = actCtgSelected;
		}
	}

	/**
	 * Reads the data array only when the Result reports OK; otherwise the list is empty and only
	 * validate is set. The keys conditionList1 and conditionList3 are optional (optJSONArray gives
	 * null), but every Condition1 must carry conditionList2, because getJSONArray throws when it
	 * is absent.
	 */
	public static ActivityCategoryList parseFromServer(String str)
			throws AppException {

		ActivityCategoryList actCtgList = new ActivityCategoryList();
		Result res = null;
		try {

			JSONObject lstObject = new JSONObject(str);

			// 获得Result节点
			res = Result.parse(lstObject);
			// 设置Result
			actCtgList.setValidate(res);

			if (res.OK()) {
				// 获得data数组
				JSONArray actArray = lstObject.getJSONArray("data");
				// 循环JSONArray
				for (int i = 0; i < actArray.length(); i++) {
					ActivityCategory actCtg = new ActivityCategory();
					JSONObject jsnObj = (JSONObject) actArray.opt(i);
					// 设置分类编码
					actCtg.setCategoryCode(jsnObj.getString("categoryCode"));
					// 设置分类名称
					actCtg.setCategoryName(jsnObj.getString("categoryName"));
					// 设置isDefault
					actCtg.setIsDefault(jsnObj.optInt("isDefault"));
					if (actCtg.getIsDefault() == 1) {
						actCtgList.selected = i;
					}
					// 设置条件1
					JSONArray cond1Array = jsnObj
							.optJSONArray("conditionList1");
					if (cond1Array != null) {
						for (int j = 0; j < cond1Array.length(); j++) {
							JSONObject cond1Json = (JSONObject) cond1Array
									.opt(j);
							// The Condition classes are inner classes, so each needs the owning
							// category instance to be created.
							ActivityCategory.Condition1 cond1 = actCtg.new Condition1();
							cond1.code = cond1Json.getString("code");
							cond1.name = cond1Json.getString("name");
							cond1.optType = cond1Json.getInt("optType");
							// 设置条件2
							JSONArray cond2Array = cond1Json
									.getJSONArray("conditionList2");
							for (int k = 0; k < cond2Array.length(); k++) {
								JSONObject cond2Json = (JSONObject) cond2Array
										.opt(k);
								ActivityCategory.Condition2 cond2 = actCtg.new Condition2();
								cond2.code = cond2Json.getString("code");
								cond2.name = cond2Json.getString("name");
								// 如果与二级项目code相同设该项为选中状态
								if (cond2.code.equals(cond1.code)) {
									cond1.selected = k;
								}
								// 设置条件3
								JSONArray cond3Array = cond2Json
										.optJSONArray("conditionList3");
								if (cond3Array != null) {
									for (int l = 0; l < cond3Array.length(); l++) {
										JSONObject cond3Json = (JSONObject) cond3Array
												.opt(l);
										ActivityCategory.Condition3 cond3 = actCtg.new Condition3();
										cond3.code = cond3Json
												.getString("code");
										cond3.name = cond3Json
												.getString("name");
										cond3.isDefault = cond3Json
												.getInt("isDefault");
										// 如果为默认设为选中状态
										if (cond3.isDefault == 1) {
											cond2.selected = l;
										}
										cond2.cond3Lst.add(cond3);
									}
								}
								// Each Condition2 is attached only after its own Condition3
								// entries and selection are filled in, so a level is complete by
								// the time it joins its parent.
								cond1.cond2Lst.add(cond2);
							}
							actCtg.getCond1Lst().add(cond1);
						}
					}
					actCtgList.actCtglist.add(actCtg);
				}
			}

		} catch (JSONException e) {
			// Any missing required key or malformed JSON is rethrown as an AppException, and the
			// partly built list is dropped.
			throw AppException.json(e);
		}

		return actCtgList;
	}
}
