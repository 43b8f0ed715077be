/*
 * Builds the entry and subentry rows of target bills during a push conversion, one entry row for
 * each non-empty source row group. It pairs each source-bill group with its target head by group
 * key, loads that head into the draw model, and creates or reuses entry rows. Each row is wrapped
 * in an ExtendedDataEntity that carries its source rows, and each entry row is stamped with the
 * push rule and the record strategy. Finally the after-create-target plugin event runs, and its
 * possibly replaced entity set is stored back. The custom map must hold "pushRecordDO" before
 * doAction runs.
 */
package kd.fi.dcm.business.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.actions.AbstractConvertAction;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;
import kd.bos.service.botp.convert.mapping.IMappingField;
import kd.bos.service.business.datamodel.DrawDataModel;
import kd.fi.dcm.common.task.model.PushRecordDO;

/**
 * 源单据与目标单据有分录连接关联关系时，将源单据的分录数据转换生成到目标单据的分录中
 */
public class CreateLinkEntityRowsAction extends AbstractConvertAction {

	/**
	 * Set in doAction and read by the row-building helpers; the entry and subentry types stay null
	 * when the link map has no matching key, which turns off the matching helper.
	 */
	private DrawDataModel modelProxy = null;
	private LinkEntityMap linkEntityMap = null;
	private EntryType targetEntryEntity = null;
	private SubEntryType targetSubEntryEntity = null;

	/**
	 * Replaced through the setter with a map holding "merge" and "pushRecordDO"; with the default
	 * empty map, setEntryData fails when it reads the push record.
	 */
	private Map<Object, Object> customMap = new HashMap<>(2);

	public Map<Object, Object> getCustomMap() {
		return customMap;
	}

	public void setCustomMap(Map<Object, Object> customMap) {
		this.customMap = customMap;
	}

	public CreateLinkEntityRowsAction(ConvertContext context, ConvertResultManager resultManager) {
		super(context, resultManager);
	}

	/**
	 * Runs in this order: resolve the target entry types, index the heads, fill rows inside
	 * beginInit/endInit, then fire the plugin event.
	 */
	@Override
	protected void doAction() {
		super.doAction();
		this.modelProxy = getModelProxy();
		linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
		ExtendedDataEntitySet targetExtSet = getTargetExtendedDataEntities();
		BillEntityType mainType = context.getTargetMainType();
		if (StringUtils.isNotBlank(linkEntityMap.getTargetEntryKey())) {
			targetEntryEntity = (EntryType) mainType.getAllEntities().get(linkEntityMap.getTargetEntryKey());
		}
		if (StringUtils.isNotBlank(linkEntityMap.getTargetSubEntryKey())) {
			targetSubEntryEntity = (SubEntryType) mainType.getAllEntities().get(linkEntityMap.getTargetSubEntryKey());
		}

		// Only heads that carry "ConvertSource" are indexed; a later head with the same group key
		// replaces an earlier one in the map.
		ExtendedDataEntity[] headExtEntitys = targetExtSet.FindByEntityKey(mainType.getName());

		Map<SourceRowsGroupKey, ExtendedDataEntity> headGroup = new HashMap<>();
		for (ExtendedDataEntity headExtEntity : headExtEntitys) {
			Object sourceRows = headExtEntity.getValue("ConvertSource");
			if (sourceRows == null) {
				continue;
			}
			SourceRowsGroupKey groupKey = (SourceRowsGroupKey) headExtEntity.getValue("SourceRowsGroupKey");
			headGroup.put(groupKey, headExtEntity);
		}

		SourceRowsGroup group = getSourceRowsGroupRoot();
		// Every draw and row creation for all bills happens between beginInit and endInit.
		modelProxy.beginInit();
		for (SourceRowsGroup srcBillGroup : group.getChildGroupList()) {
			SourceRowsGroupKey srcBillGroupKey = srcBillGroup.getGroupKey();
			ExtendedDataEntity headExtEntity = headGroup.get(srcBillGroupKey);
			if (headExtEntity == null) {
				// 该分组没有对应的目标单据头，直接忽略
				continue;
			}
			modelProxy.draw(headExtEntity.getDataEntity());
			// A missing "isNewEntity" flag counts as an existing bill, so its new rows are
			// appended after the rows it already has.
			boolean isNewBill = false;
			Object extNewEntityValue = headExtEntity.getValue("isNewEntity");
			if (extNewEntityValue != null) {
				isNewBill = (Boolean) extNewEntityValue;
			}
			// 生成该分组的分录数据
			createEntryEntity(targetExtSet, headExtEntity.getDataEntityIndex(), srcBillGroup, isNewBill);
		}
		modelProxy.endInit();

		// Plugins may return a different entity set, and that returned set is the one stored as
		// the action's result.
		AfterCreateTargetEventArgs eventArgs = new AfterCreateTargetEventArgs(targetExtSet,
				linkEntityMap.getSrcFldPropertys());
		ruleContext.getPlugInProxy().fireAfterCreateTarget(eventArgs);
		targetExtSet = eventArgs.getTargetExtDataEntitySet();
		setTargetExtendedDataEntities(targetExtSet);
	}

	/**
	 * Turns each non-empty child group of one source-bill group into a target entry row, in order,
	 * along with its subentry rows.
	 */
	private void createEntryEntity(ExtendedDataEntitySet targetExtSet, int dataEntityIndex,
			SourceRowsGroup srcBillRowsGroup, boolean isNewBill) {
		if (targetEntryEntity == null) {
			return;
		}
		// The reader depends on whether the mapped fields read from a source subentry, a source
		// entry or only the bill.
		IGetValueMode srcEntryIdReader = getSrcEntryIdReader(linkEntityMap.getTargetFields().get(targetEntryEntity));
		List<SourceRowsGroup> srcEntryRowsGroups = getNotEmptyRows(srcBillRowsGroup.getChildGroupList(),
				srcEntryIdReader);
		if (srcEntryRowsGroups.isEmpty()) {
			return;
		}
		String entryKey = targetEntryEntity.getName();
		int groupRowCount = srcEntryRowsGroups.size();
		int rowCount = modelProxy.getEntryRowCount(entryKey);
		int startRowIndex = srcBillRowsGroup.getStartEntrySeq();
		// 如果组分录范围的大于单据实际已有的行数，需要新创建分录行，否则生成到原有的行数上
		// 非新单据则在已有行之后追加分录行
		int rowIndex = 0;
		// A new bill reuses its existing rows from index 0 and creates only the shortfall. For
		// example, 3 groups and 1 existing row create 2 rows. An existing bill with 4 rows and 2
		// groups gets 2 new rows, written at indexes 4 and 5.
		if (isNewBill) {
			if (groupRowCount > rowCount) {
				modelProxy.batchCreateNewEntryRow(entryKey, groupRowCount - rowCount);
			}
		} else {
			modelProxy.batchCreateNewEntryRow(entryKey, groupRowCount);
			rowIndex = rowCount;
		}
		List<ExtendedDataEntity> entryExtEntitys = new ArrayList<>(srcEntryRowsGroups.size());
		for (SourceRowsGroup srcEntryRowGroup : srcEntryRowsGroups) {
			modelProxy.setEntryCurrentRowIndex(entryKey, rowIndex);
			DynamicObject entryObj = modelProxy.getEntryEntity(entryKey, rowIndex);
			entryObj.getDataEntityState().setPushChanged(true);
			// 分录序号：所在目标单据的分组起始序号 + 当前单据内的分录索引号
			targetEntryEntity.getSeqProperty().setValueFast(entryObj, rowIndex + startRowIndex);

			// The wrapper records the head index and this row index, so the rows added to
			// targetExtSet can be traced back to their bill.
			ExtendedDataEntity entryExtEntity = new ExtendedDataEntity(entryObj, dataEntityIndex, rowIndex);
			entryExtEntity.setValue("ConvertSource", srcEntryRowGroup.getSourceRows());
			entryExtEntity.setValue("isNewEntity", Boolean.TRUE);
			entryExtEntitys.add(entryExtEntity);
			// Runs for every row, so the custom map must already hold the push record.
			setEntryData(entryObj);
			createSubEntryEntity(targetExtSet, dataEntityIndex, rowIndex, srcEntryRowGroup);
			rowIndex++;
		}
		targetExtSet.AddExtendedDataEntities(entryKey, entryExtEntitys);
	}

	/**
	 * Stamps the row with the rule id, the record strategy taken from the push record, and an open
	 * state. A missing "pushRecordDO" entry causes a NullPointerException.
	 */
	private void setEntryData(DynamicObject entryObj) {
		PushRecordDO pushRecordDO = (PushRecordDO) this.getCustomMap().get("pushRecordDO");
		DynamicObject recordStrategy = pushRecordDO.getRecordStrategy();
		entryObj.set("e_botpruleid", this.getRuleContext().getRule().getId());
		entryObj.set("e_recordstrategy", recordStrategy);
		entryObj.set("e_isclose", false);
	}

	/**
	 * Fills the subentry of the entry row that was last made current. It reuses that subentry's
	 * rows from index 0 and creates rows only when the groups outnumber them.
	 */
	private void createSubEntryEntity(ExtendedDataEntitySet targetExtSet, int dataEntityIndex, int rowIndex,
			SourceRowsGroup srcEntryRowsGroup) {
		if (targetSubEntryEntity == null) {
			return;
		}
		String subEntryKey = targetSubEntryEntity.getName();
		IGetValueMode srcSubEntryIdReader = getSrcEntryIdReader(
				linkEntityMap.getTargetFields().get(targetSubEntryEntity));
		List<SourceRowsGroup> srcSubEntryRowsGroups = getNotEmptyRows(srcEntryRowsGroup.getChildGroupList(),
				srcSubEntryIdReader);
		if (srcSubEntryRowsGroups.isEmpty()) {
			return;
		}
		int groupRowCount = srcSubEntryRowsGroups.size();
		int rowCount = modelProxy.getEntryRowCount(subEntryKey);
		// 子分录已有行数不足时补建分录行
		if (groupRowCount > rowCount) {
			modelProxy.batchCreateNewEntryRow(subEntryKey, groupRowCount - rowCount);
		}
		int subRowIndex = 0;
		List<ExtendedDataEntity> subEntryExtEntitys = new ArrayList<>(groupRowCount);
		for (SourceRowsGroup srcSubEntryRowsGroup : srcSubEntryRowsGroups) {
			// Making the row current first lets getEntryCurrentRow return the row at subRowIndex.
			modelProxy.setEntryCurrentRowIndex(subEntryKey, subRowIndex);
			DynamicObject subEntryObj = modelProxy.getEntryCurrentRow(subEntryKey);
			subEntryObj.getDataEntityState().setPushChanged(true);

			ExtendedDataEntity subEntryExtEntity = new ExtendedDataEntity(subEntryObj, dataEntityIndex, rowIndex,
					subRowIndex, "");
			subEntryExtEntity.setValue("ConvertSource", srcSubEntryRowsGroup.getSourceRows());
			subEntryExtEntity.setValue("isNewEntity", Boolean.TRUE);
			subEntryExtEntitys.add(subEntryExtEntity);
			subRowIndex++;
		}
		targetExtSet.AddExtendedDataEntities(subEntryKey, subEntryExtEntitys);
	}

	/**
	 * Keeps a group, once and in order, when at least one of its source rows has a non-null,
	 * non-zero id. A group whose rows all read null or 0 is dropped.
	 */
	private List<SourceRowsGroup> getNotEmptyRows(List<SourceRowsGroup> rowsGroups, IGetValueMode srcEntryIdReader) {
		List<SourceRowsGroup> notEmptyRowsGroups = new ArrayList<>();
		Long entryId;
		for (SourceRowsGroup rowsGroup : rowsGroups) {
			for (DynamicObject sourceRow : rowsGroup.getSourceRows()) {
				entryId = (Long) srcEntryIdReader.getValue(linkEntityMap.getSrcFldPropertys(), sourceRow);
				if (entryId != null && Long.compare(entryId, 0) != 0) {
					notEmptyRowsGroups.add(rowsGroup);
					break;
				}
			}
		}
		return notEmptyRowsGroups;
	}

	/**
	 * Picks the id reader for a target entry from its mapped fields. Any field with a source
	 * subentry key selects the subentry reader, and the loop stops there.
	 */
	private IGetValueMode getSrcEntryIdReader(List<IMappingField> mappingFields) {
		boolean isLinkSubEntry = false;
		boolean isLinkEntry = false;
		if (mappingFields != null) {
			for (IMappingField mappingField : mappingFields) {
				if (StringUtils.isNotBlank(mappingField.getSourceSubEntryKey())) {
					isLinkSubEntry = true;
					break;
				}
				if (StringUtils.isNotBlank(mappingField.getSourceEntryKey())) {
					isLinkEntry = true;
				}
			}
		}
		// A null or empty field list, or fields naming neither key, falls through to the bill id
		// reader.
		if (isLinkSubEntry) {
			return linkEntityMap.getSrcSubEntryIdReader();
		}
		if (isLinkEntry) {
			return linkEntityMap.getSrcEntryIdReader();
		}
		// 都不引用分录时，则映射源分录规则是单据主键
		return linkEntityMap.getSrcBillIdReader();
	}
}
