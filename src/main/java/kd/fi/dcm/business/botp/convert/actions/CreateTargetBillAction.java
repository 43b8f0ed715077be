/*
 * Builds the empty target bills for a push conversion. For each source-bill group it either reuses
 * an existing "dcm_collrecord" bill (the merge path) or creates a new blank bill. The new bill is
 * made only after the main org and bill type are resolved into context variables of the draw
 * model. doAction calls initVar once to cache rule and target metadata in fields, then walks the
 * groups through createNewData, which runs setMainOrg, setBillType and getBlankDataEntity in that
 * order. Every resolution failure is reported against each source row of the group, and that group
 * produces no bill. The surviving bills are wrapped as ExtendedDataEntity objects and handed to
 * the framework as the conversion's target set.
 */
package kd.fi.dcm.business.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.BillTypeMapParser;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.GroupByPolicy;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.actions.AbstractConvertAction;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;
import kd.bos.service.botp.convert.mapping.IMappingField;
import kd.bos.service.botp.convert.report.IBuildDetailReport;
import kd.bos.service.business.datamodel.BillTypeDefValueProvider;
import kd.bos.service.business.datamodel.DrawDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.dcm.common.task.model.PushRecordDO;
import kd.fi.dcm.common.util.CollectionUtils;
import kd.fi.dcm.common.util.EmptyUtils;

/**
 * All private fields stay null until initVar runs at the start of doAction, so no resolution
 * helper may be called before that.
 */
public class CreateTargetBillAction extends AbstractConvertAction {

    /**
     * Key of the model context variable that holds the resolved bill type id; setBillType writes
     * it and getBlankDataEntity reads it to build its cache key.
     */
    private static final String DEFAULT_BILLTYPE_ID = "DEFAULT_BILLTYPE_ID";

    /**
     * Shared draw model; every target bill is created through it, and its context variables carry
     * the per-group org and bill type between the steps.
     */
    private DrawDataModel modelProxy;

    // 目标单空数据对象临时内存缓存
    private Map<String, DynamicObject> blankDataEntitys = new HashMap<>();
    // 关联实体映射项
    private LinkEntityMap linkEntityMap;

    /**
     * Writes error rows for the source link entity; addErrorReport and setBillType route every
     * failure message through it.
     */
    private IBuildDetailReport buildReport = null;

    private BillEntityType targetMainType = null;

    /**
     * Null when the rule has no main-org mapping formula; in that case setMainOrg falls back to
     * the push default org and then the field default.
     */
    private IMappingField mappingMainOrg = null;
    /**
     * Stays null when the target type declares no main org, which turns setMainOrg into a no-op
     * that returns true.
     */
    private MainOrgProp mainOrgProp = null;
    /**
     * Field default org, computed lazily on the first group that needs it and then reused for all
     * later groups.
     */
    private Long defOrgId = null;
    // 目标单的组织权限
    private HasPermOrgResult permOrgResult = null;

    /**
     * Bill type formula mapping; when it is null, execMappingBillType leaves the mapped id empty,
     * so an enabled type is picked from the mapping policy.
     */
    private IMappingField mappingBillType = null;
    private IGetValueMode srcBillTypeReader = null;
    private BillTypeProp billTypeProp = null;
    /**
     * Every bill type record registered for the target form, keyed by id; filled once by
     * loadBillTypeObjs.
     */
    private Map<Object, DynamicObject> targetBillTypeObjs = null;
    /**
     * Reused for every group; each tryGetTargetBillTypeIds call refreshes the allowed and
     * forbidden id lists that setBillType reads right after it.
     */
    private BillTypeMapParser billTypeMapParser = null;

    /**
     * Caller-supplied options: createNewData reads "merge" as a Boolean and, when merging,
     * "pushRecordDO" as a PushRecordDO.
     */
    private Map<Object, Object> customMap = new HashMap<>(2);

    public Map<Object, Object> getCustomMap() {
        return customMap;
    }

    /**
     * Replacing the map must happen before doAction, because createNewData reads the "merge" entry
     * for every group.
     */
    public void setCustomMap(Map<Object, Object> customMap) {
        this.customMap = customMap;
    }

    /**
     * The option variable "botp_hasright" overrides the push arguments. A blank value falls back
     * to PushArgs.isHasRight, and any other value is parsed by Boolean.parseBoolean, so "TRUE"
     * gives true and "yes" gives false.
     */
    private boolean isHasRight() {
        if (getContext().getOption().containsVariable("botp_hasright")) {
            String hasRight =
                getContext().getOption().getVariableValue("botp_hasright", String.valueOf(false));
            if (StringUtils.isBlank(hasRight)) {
                return ((PushArgs)getContext().getInputArgs()).isHasRight();
            } else {
                return Boolean.parseBoolean(hasRight);
            }
        } else {
            return ((PushArgs)getContext().getInputArgs()).isHasRight();
        }
    }

    /**
     * 获取一个目标单空DynamicObject，已经根据单据组织、单据类型等进行了初始化
     */
    private Object getBlankDataEntity(IDataModel model) {
        // Both ids come from context variables that setMainOrg and setBillType have just written
        // for the current group; a missing property yields null.
        Object mainOrgId = (mainOrgProp == null) ? null : model.getContextVariable(mainOrgProp.getName());
        Object billTypeId = (billTypeProp == null) ? null : model.getContextVariable(DEFAULT_BILLTYPE_ID);

        // With org 100 and no bill type property, the key is "100_null". Groups that share both
        // values reuse one template.
        String key = String.format("%s_%s", mainOrgId, billTypeId);
        if (!this.blankDataEntitys.containsKey(key)) {
            // The blank bill and its default values are computed only the first time a key is
            // seen. clearNoDataRow drops empty entry rows from the template.
            model.beginInit();
            model.createNewData();
            model.clearNoDataRow();
            model.endInit();
            this.blankDataEntitys.put(key, model.getDataEntity());
        }
        // The caller gets a clone, so filling in one target bill never alters the cached template
        // used by later groups.
        return OrmUtils.clone(this.blankDataEntitys.get(key), false, true);
    }

    /**
     * Collects everything the per-group steps depend on; doAction calls it before looping so that
     * all fields below are filled.
     */
    private void initVar() {
        this.modelProxy = getModelProxy();

        linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
        // The source link entity is found by the key the rule compiler chose, and its report
        // builder is what attaches errors to individual source rows.
        EntityType srcLinkEntity =
            context.getSourceMainType().getAllEntities().get(linkEntityMap.getSourceLinkEntityKey());
        buildReport = ruleContext.getSrcRowReportBuilder(srcLinkEntity);
        targetMainType = context.getTargetMainType();

        mappingMainOrg = linkEntityMap.getMappingMainOrg();
        if (StringUtils.isNotBlank(targetMainType.getMainOrg())) {
            mainOrgProp = (MainOrgProp)targetMainType.getProperty(targetMainType.getMainOrg());
        }
        mappingBillType = linkEntityMap.getMappingBillType();
        srcBillTypeReader = linkEntityMap.getSrcBillTypeReader();

        // 设置目标单属性
        for (final IDataEntityProperty property : targetMainType.getProperties()) {
            if (property instanceof BillTypeProp) {
                billTypeProp = (BillTypeProp)property;
                break;
            }
        }
        billTypeMapParser = new BillTypeMapParser();
        // Loaded once per action and shared by execMappingBillType and getEnabledBillTypeId.
        targetBillTypeObjs = loadBillTypeObjs();
    }

    public CreateTargetBillAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();

        initVar();

        // Each child of the root group holds the source rows for one target bill, so each child
        // yields at most one bill.
        SourceRowsGroup group = getSourceRowsGroupRoot();

        ExtendedDataEntitySet targetExtSet = new ExtendedDataEntitySet();
        // Counts only groups that produced a bill, so indexes stay dense: if the first group fails
        // and the second succeeds, the second gets index 0.
        int dataEntityIndex = 0;
        // Every createNewData call in the loop runs between beginInit and endInit on the shared
        // model.
        modelProxy.beginInit();

        List<ExtendedDataEntity> headExtEntitys = new ArrayList<>(group.getChildGroupList().size());
        for (SourceRowsGroup srcBillGroup : group.getChildGroupList()) {
            SourceRowsGroupKey srcBillGroupKey = srcBillGroup.getGroupKey();
            // A false result means errors were already reported (or the merge mode did not apply),
            // so the group is skipped without a bill.
            if (!createNewData(srcBillGroup)) {
                continue;
            }
            // 创建空的目标单，并写入业务字段默认值
            DynamicObject headObj = modelProxy.getDataEntity();
            headObj.getDataEntityState().setPushChanged(true);
            ExtendedDataEntity headExtEntity = new ExtendedDataEntity(headObj, dataEntityIndex, 0);
            headExtEntity.setValue("ConvertSource", srcBillGroup.getSourceRows());
            // A nonzero id means an existing record was loaded on the merge path, so the entity is
            // flagged as not new; blank clones have id 0.
            if (modelProxy.getDataEntity() != null && modelProxy.getDataEntity().getLong("id") != 0) {
                headExtEntity.setValue("isNewEntity", Boolean.FALSE);
            } else {
                headExtEntity.setValue("isNewEntity", Boolean.TRUE);
            }
            headExtEntity.setValue("SourceRowsGroupKey", srcBillGroupKey);
            headExtEntitys.add(headExtEntity);
            dataEntityIndex++;
        }
        modelProxy.endInit();

        // Registered under the target main type name, which is the key the framework uses to find
        // the header entities.
        targetExtSet.AddExtendedDataEntities(targetMainType.getName(), headExtEntitys);
        setTargetExtendedDataEntities(targetExtSet);
    }

    private boolean createNewData(SourceRowsGroup srcBillGroup) {
        StringBuilder errMessage = new StringBuilder();
        Boolean merge = (Boolean)getCustomMap().get("merge");
        // Without merging (or without a "merge" entry), every group goes straight to the normal
        // create path, where errMessage collects any failure text.
        if (merge == null || !merge) {
            return createNewData(srcBillGroup, errMessage);
        }
        ConvertRuleElement convertRuleElement = ruleContext.getRule();
        // 单据分组策略
        GroupByPolicy groupByPolicy = convertRuleElement.getGroupByPolicy();
        // Merging works only when the rule groups by fields; in any other mode the group is
        // skipped with no report and no bill.
        if (groupByPolicy.getGroupByMode().getValue() != GroupByMode.GroupByField.getValue()) {
            return false;
        }
        PushRecordDO pushRecordDO = (PushRecordDO)getCustomMap().get("pushRecordDO");
        DynamicObject recordStrategy = pushRecordDO.getRecordStrategy();
        // Each group is compared against the field values of its own source bill, the bill of the
        // group's first source row.
        ListSelectedRow listSelectedRow = new ListSelectedRow(srcBillGroup.getSourceRows().get(0).get("id"));
        // The group-by fields are comma separated; "a,b" gives two fields, and each needs its own
        // matching target field below.
        String[] fields = groupByPolicy.getGroupByField().split(",");
        DynamicObject sourceBill = null;

        // A selected entry row may carry no header key. The owning bill's id is then found by
        // filtering on the entry id, and the full bill is loaded.
        if (EmptyUtils.isEmpty(listSelectedRow.getPrimaryKeyValue())) {
            QFilter filter = new QFilter(listSelectedRow.getEntryEntityKey() + ".id", "=",
                listSelectedRow.getEntryPrimaryKeyValue());
            DynamicObject billIdRow =
                QueryServiceHelper.queryOne(getContext().getSourceMainType().getExtendName(), "id", new QFilter[] {filter});
            sourceBill =
                BusinessDataServiceHelper.loadSingle(billIdRow.get("id"), getContext().getSourceMainType().getExtendName());
        } else {
            sourceBill =
                BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(),
                    getContext().getSourceMainType().getExtendName());
        }

        DynamicObjectCollection groupentrys = recordStrategy.getDynamicObjectCollection("groupentry");
        List<QFilter> qFilters = new ArrayList<>();
        for (String field : fields) {
            String targetField = "";
            // A group entry applies when it belongs to this rule, has e_policy 1 and names the
            // same source field; its e_targerfield is the record field to compare.
            for (DynamicObject groupentry : groupentrys) {
                if (convertRuleElement.getId().equals(groupentry.getString("e_ruleid"))
                    && groupentry.getInt("e_policy") == 1 && field.equals(groupentry.getString("e_fieldvalue"))) {
                    targetField = groupentry.getString("e_targerfield");
                    break;
                }
            }

            if (StringUtils.isNotBlank(targetField)) {
                qFilters.add(new QFilter(targetField, "=", sourceBill.get(field)));
            }
        }

        // Every group field must map to a target field. With two group fields and only one
        // mapping, no lookup is done and a new bill is created instead.
        if (qFilters.size() != fields.length) {
            return createNewData(srcBillGroup, errMessage);
        }

        // Finds "dcm_collrecord" records whose mapped fields equal the source bill's values; when
        // none match, a new bill is created.
        DynamicObject[] targetBills =
            BusinessDataServiceHelper.load("dcm_collrecord", "id", qFilters.toArray(new QFilter[0]));
        if (CollectionUtils.isEmpty(targetBills)) {
            return createNewData(srcBillGroup, errMessage);
        }
        // The first match is reloaded in full and loaded into the model. This path never runs
        // setMainOrg or setBillType.
        DynamicObject targetBill = BusinessDataServiceHelper.loadSingle(targetBills[0].get("id"), "dcm_collrecord");
        modelProxy.createNewData(targetBill);
        return true;
    }

    /**
     * Main org must be resolved before bill type, and both before getBlankDataEntity, because the
     * blank template's cache key is read from the context variables these steps write.
     */
    protected boolean createNewData(SourceRowsGroup srcBillGroup, StringBuilder errMessage) {
        if (!setMainOrg(srcBillGroup.getSourceRows())) {
            resultManager.getReporter()
                .addBreakMessage(ruleContext.getRule(),
                    ResManager.loadKDString("目标单主组织赋值失败", "CreateTargetBillAction_0", "bos-mservice-operation"));
            if (errMessage != null) {
                errMessage.append(ResManager.loadKDString("目标单主组织赋值失败", "CreateTargetBillAction_0", "bos-mservice-operation"));
            }
            return false;
        }
        if (!setBillType(srcBillGroup.getSourceRows())) {
            resultManager.getReporter()
                .addBreakMessage(ruleContext.getRule(),
                    ResManager.loadKDString("目标单单据类型赋值失败", "CreateTargetBillAction_1", "bos-mservice-operation"));
            if (errMessage != null) {
                errMessage.append(ResManager.loadKDString("目标单单据类型赋值失败", "CreateTargetBillAction_1", "bos-mservice-operation"));
            }
            return false;
        }

        // Builds the model's data from a clone of the cached template for this group's org and
        // bill type.
        modelProxy.createNewData(getBlankDataEntity(modelProxy));
        return true;
    }

    /**
     * 
     * 确定目标单的主组织
     * 
     * 1、有映射项时按映射项计算 2、使用下推默认组织 3、使用字段默认值 4、均取不到且未配置取值公式时报错
     * 
     */
    private boolean setMainOrg(List<DynamicObject> sourceRows) {

        if (mainOrgProp == null) {
            return true;
        }
        // Clears the previous group's org so a failed or skipped resolution cannot inherit it.
        modelProxy.removeContextVariable("SELECT_ORG_ID");
        modelProxy.removeContextVariable(mainOrgProp.getName());

        // 【获取目标单组织权限】******************************************************
        if (isHasRight()) {
            modelProxy.putContextVariable("hasright", String.valueOf(true));
        }

        HasPermOrgResult permResult = loadPermOrgResult();
        // When no permission binding applies, this set is empty, and later checks rely on
        // hasAllOrgPerm instead.
        Set<Long> authOrgIds = permResult.getHasPermOrgs().stream().collect(Collectors.toSet());
        // 生成目标单时使用的默认组织ID
        Long pushDefOrgId = ((PushArgs)getContext().getInputArgs()).getDefOrgId();
       
        // A mapping formula takes priority: its result alone decides the org, and the push default
        // and field default are not tried.
        if (mappingMainOrg != null) {
            return execMappingMainOrg(sourceRows);
        }
        
        // The push default org is used only when it is nonzero and canBeMainOrg accepts it; here
        // the permission check flag is passed as false.
        if (pushDefOrgId != null && Long.compare(0L, pushDefOrgId) != 0
                && mainOrgProp.canBeMainOrg(pushDefOrgId, false, authOrgIds)) {
            modelProxy.putContextVariable(mainOrgProp.getName(), pushDefOrgId);
            return true;
        }

        // Computed once from the model and cached in the field, so later groups reuse the same
        // default.
        if (defOrgId == null) {
            defOrgId = mainOrgProp.calcDefaultValue(modelProxy);
        }

        if (defOrgId != null && Long.compare(0L, defOrgId) != 0) { // 字段默认值或系统默认值
            modelProxy.putContextVariable(mainOrgProp.getName(), defOrgId);
            return true;
        }

        // Reached when no default was found. If the rule compiler has no main-org mapping either,
        // the user is asked to configure a formula; otherwise the method returns true without
        // setting an org.
        if (ruleContext.getRuleCompiler().getMappingMainOrg() == null) { // 提示配置取值公式提示信息
            String failMessage =
                String.format(ResManager.loadKDString("请配置【%s】【%s】字段的取值公式；", "CreateTargetBillAction_2", "bos-mservice-operation"),
                    targetMainType.getDisplayName().toString(), mainOrgProp.getDisplayName().toString());
            addErrorReport(sourceRows, failMessage);
            return false;
        }
        
        return true;
    }

    private HasPermOrgResult loadPermOrgResult() {
        // The result is computed once and reused for every group of this action.
        if (permOrgResult != null) {
            return permOrgResult;
        }

        boolean isBindNewPerm = PermissionServiceHelper.isBindingAddNewPermission(targetMainType.getName());
        // An explicit right from isHasRight skips the permission service lookup entirely.
        if (isHasRight()) {
            isBindNewPerm = false;
        }

        if (isBindNewPerm) {
            long userId = Long.parseLong(RequestContext.get().getUserId());
            permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, context.getInputArgs().getAppId(),
                targetMainType.getName(), "47156aff000000ac");
        } else {
            permOrgResult = new HasPermOrgResult() {
                @Override
                public boolean hasAllOrgPerm() {
                    return true;
                }

                @Override
                public List<Long> getHasPermOrgs() {
                    return new ArrayList<>();
                }
            };
        }

        return permOrgResult;
    }

    private boolean execMappingMainOrg(List<DynamicObject> sourceRows) {
        HasPermOrgResult permResult = loadPermOrgResult();
        Set<Long> authOrgIds = new HashSet<>(permResult.getHasPermOrgs());
        Long pushDefOrgId = ((PushArgs)getContext().getInputArgs()).getDefOrgId();

        // Returns null when there is no formula, when the formula gives null or 0, or when the org
        // record cannot be loaded.
        DynamicObject calcOrgObj = calcMainOrg(pushDefOrgId, sourceRows);
        if (calcOrgObj == null) {
            String failMessage = buildErrMessageForMainOrg(sourceRows);
            addErrorReport(sourceRows, failMessage);
            return false;
        }

        // The authorized-org check is enforced only when the user lacks permission for all orgs.
        if (mainOrgProp.canBeMainOrg((Long)calcOrgObj.getPkValue(), !permResult.hasAllOrgPerm(), authOrgIds)) {
            modelProxy.putContextVariable(mainOrgProp.getName(), (Long)calcOrgObj.getPkValue());
            return true;
        }

        // The message is chosen by cause. With all-org permission, the calculated org failed the
        // org function check. Otherwise it is either outside the authorized set or authorized but
        // still rejected by the function check.
        String failMessage = "";
        if (permResult.hasAllOrgPerm()) {
            failMessage =
                String.format(ResManager.loadKDString("【%s】【%s】取值失败：计算出的组织【%s】不符合目标单组织职能要求", "CreateTargetBillAction_3", "bos-mservice-operation"),
                    targetMainType.getDisplayName().toString(), mainOrgProp.getDisplayName().toString(),
                    calcOrgObj.getString("name"));
        } else {
            if (!authOrgIds.contains(calcOrgObj.getPkValue())) {
                failMessage =
                    String.format(ResManager.loadKDString("【%s】【%s】取值失败：计算出的组织【%s】未获授权", "CreateTargetBillAction_4", "bos-mservice-operation"),
                        targetMainType.getDisplayName().toString(), mainOrgProp.getDisplayName().toString(),
                        calcOrgObj.getString("name"));
            } else {
                failMessage =
                    String.format(ResManager.loadKDString("【%s】【%s】取值失败：计算出的组织【%s】不符合目标单组织职能要求", "CreateTargetBillAction_3", "bos-mservice-operation"),
                        targetMainType.getDisplayName().toString(), mainOrgProp.getDisplayName().toString(),
                        calcOrgObj.getString("name"));
            }
        }
        addErrorReport(sourceRows, failMessage);
        return false;
    }

    private DynamicObject calcMainOrg(Long defOrgId, List<DynamicObject> sourceRows) {
        // Exposes the push default org as an option variable during formula evaluation, and
        // removes it when absent so a previous group's value cannot carry over.
        if (defOrgId != null && Long.compare(0L, defOrgId) != 0) {
            getContext().getOption().setVariableValue("botp_firstrelationorgid", defOrgId.toString());
        } else {
            getContext().getOption().removeVariable("botp_firstrelationorgid");
        }

        if (mappingMainOrg != null) {
            Long calcOrgId =
                (Long)mappingMainOrg.calcMapValue(linkEntityMap.getSrcFldPropertys(), sourceRows);
            // Null or 0 from the formula counts as no result; the caller then builds the
            // explanatory message.
            if (calcOrgId != null && Long.compare(0L, calcOrgId) != 0) {
                // Resolved through the cache by the org property's complex type; an id with no
                // record gives null.
                Map<Object, DynamicObject> orgObjs = BusinessDataServiceHelper
                    .loadFromCache(new Object[] {calcOrgId}, mainOrgProp.getDynamicComplexPropertyType());
                return orgObjs.get(calcOrgId);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Explains why no org came out of the mapping. The three cases are: no formula configured, a
     * source field that is missing or empty, and a formula that produced nothing.
     */
    private String buildErrMessageForMainOrg(List<DynamicObject> sourceRows) {
        String failMessage = "";
        if (mappingMainOrg == null) {
            failMessage =
                String.format(ResManager.loadKDString("请配置【%s】【%s】字段的取值公式；", "CreateTargetBillAction_2", "bos-mservice-operation"),
                    targetMainType.getDisplayName().toString(), mainOrgProp.getDisplayName().toString());
        } else if (mappingMainOrg.getFieldMap().getFieldConvertType() == FieldConvertType.SourceField) {
            // The source field must be among the link alias fields, meaning a header or link main
            // entity field; an entry field gets the restriction message.
            if (!linkEntityMap.getSrcFldAlias().containsKey(mappingMainOrg.getFieldMap().getSourceFieldKey())) {
                failMessage = String.format(
                    ResManager.loadKDString("【%s】【%s】是主组织字段，只能取源单单据头或者关联主实体字段值", "CreateTargetBillAction_5", "bos-mservice-operation"),
                    targetMainType.getDisplayName().toString(), mainOrgProp.getDisplayName().toString());
            } else {
                IDataEntityProperty srcProp =
                    context.getSourceMainType().findProperty(mappingMainOrg.getFieldMap().getSourceFieldKey());

                failMessage =
                    String.format(ResManager.loadKDString("【%s】【%s】取值失败：请检查源单【%s】是否有值",
                        "CreateTargetBillAction_6", "bos-mservice-operation"),
                        targetMainType.getDisplayName().toString(), mainOrgProp.getDisplayName().toString(),
                        srcProp.getDisplayName().toString());
            }
        } else {
            failMessage =
                String.format(ResManager.loadKDString("【%s】【%s】取值失败：请检查字段取值公式是否无误",
                    "CreateTargetBillAction_7", "bos-mservice-operation"),
                    targetMainType.getDisplayName().toString(), mainOrgProp.getDisplayName().toString());
        }
        return failMessage;
    }

    private boolean setBillType(List<DynamicObject> sourceRows) {
        if (billTypeProp == null) {
            return true;
        }
        // Removes the previous group's bill type so that only this group's result is visible to
        // getBlankDataEntity.
        modelProxy.removeContextVariable(DEFAULT_BILLTYPE_ID);
        modelProxy.removeContextVariable(billTypeProp.getName());

        OutValue<Long> mappingId = new OutValue<>();
        OutValue<String> mappingName = new OutValue<>();
        // A false result means an error was already reported. A true result with mappingId unset
        // means there was no formula or it returned null or 0.
        if (!execMappingBillType(sourceRows, mappingId, mappingName)) {
            return false;
        }

        Long billTypeId = mappingId.get();
        // The source bill type is read from the first row only, since all rows of a group are
        // treated as one source bill type.
        Long srcBillTypeId = (Long)srcBillTypeReader.getValue(linkEntityMap.getSrcFldPropertys(), sourceRows.get(0));

        DynamicObject[] billTypeObjs = targetBillTypeObjs.values().toArray(new DynamicObject[0]);
        // Fills the parser's allowed and forbidden target type id lists for this source type,
        // using the target types loaded in initVar.
        billTypeMapParser.tryGetTargetBillTypeIds(ruleContext.getRule().getBillTypeMapPolicy(), srcBillTypeId,
            billTypeObjs);
        if (billTypeMapParser.isCannotPushAnyOne()) { // 不允许下推到目标单
            String failMessage =
                String.format(ResManager.loadKDString("单据类型映射策略，禁止当前源单单据类型，下推到%s",
                    "CreateTargetBillAction_8", "bos-mservice-operation"),
                    targetMainType.getDisplayName().toString());
            addErrorReport(sourceRows, failMessage);
            return false;
        } else if (billTypeMapParser.getOutBillTypeIds().isEmpty()) { // 未找到可转换的目标单类型
            String failMessage =
                ResManager.loadKDString("单据类型映射策略配置有误，当前源单类型，找不到可转换的目标单类型",
                    "CreateTargetBillAction_9", "bos-mservice-operation");
            addErrorReport(sourceRows, failMessage);
            return false;
        }

        // Without a formula value, the first enabled and audited type in the allowed list is
        // chosen; getEnabledBillTypeId reports the failure itself.
        if (billTypeId == null || Long.compare(0L, billTypeId) == 0) { // 单据类型字段未赋值
            // 选择目标单已启用单据类型
            if (!billTypeMapParser.getOutBillTypeIds().isEmpty()) {
                billTypeId = getEnabledBillTypeId(sourceRows, billTypeMapParser.getOutBillTypeIds());
                if (billTypeId == null) {
                    return false;
                }
            }
        } else { // 单据类型字段有值
            // A formula value must not be forbidden and must be in the allowed list; for example,
            // an id missing from the allowed list gets the out-of-range message.
            if (billTypeMapParser.getOutCannotPushBillTypeIds().contains(billTypeId)) { // 禁止下推到目标单
                String failMessage =
                    String.format(
                        ResManager.loadKDString("单据类型字段值计算公式，计算出的单据类型【%s】, 被单据类型映射策略限制下推",
                            "CreateTargetBillAction_10", "bos-mservice-operation"),
                        mappingName.get());
                addErrorReport(sourceRows, failMessage);
                return false;
            } else if (!billTypeMapParser.getOutBillTypeIds().contains(billTypeId)) { // 不在允许的范围内
                String failMessage =
                    String.format(
                        ResManager.loadKDString("单据类型字段值计算公式，计算出的单据类型【%s】, 不在单据类型映射策略允许下推的范围",
                            "CreateTargetBillAction_11", "bos-mservice-operation"),
                        mappingName.get());
                addErrorReport(sourceRows, failMessage);
                return false;
            }
        }

        // Final guard: after the steps above, the id is still empty only in cases already
        // reported, so this mostly protects against an empty result.
        if (billTypeId == null || Long.compare(0L, billTypeId) == 0) {
            String failMessage =
                String.format(ResManager.loadKDString("【%s】【%s】字段值计算失败",
                    "CreateTargetBillAction_12", "bos-mservice-operation"),
                    targetMainType.getDisplayName().toString(), billTypeProp.getDisplayName().toString());
            for (DynamicObject sourceRow : sourceRows) {
                buildReport.addErrorReport(getResultManager().getReporter(), linkEntityMap.getSrcFldPropertys(),
                    sourceRow, failMessage);
            }
            return false;
        }
        // Stores the id for the blank-entity cache key and registers a default value provider for
        // this bill type, so that template creation uses that type's defaults.
        modelProxy.putContextVariable(DEFAULT_BILLTYPE_ID, billTypeId);
        BillTypeDefValueProvider defValueProvider = new BillTypeDefValueProvider(billTypeId);
        modelProxy.addService(IDefValueProvider.class, defValueProvider);
        return true;
    }

    /**
     * Reports the same message on every source row of the group so that each row shows why no bill
     * was produced.
     */
    private void addErrorReport(List<DynamicObject> sourceRows, String failMessage) {
        for (DynamicObject sourceRow : sourceRows) {
            buildReport.addErrorReport(getResultManager().getReporter(), linkEntityMap.getSrcFldPropertys(),
                sourceRow, failMessage);
        }
    }

    /**
     * Returns false only after reporting an error. On success, mappingId holds a valid, enabled,
     * audited target type id and mappingName holds its name.
     */
    private boolean execMappingBillType(List<DynamicObject> sourceRows, OutValue<Long> mappingId,
        OutValue<String> mappingName) {
        Long billTypeId = null;
        if (mappingBillType != null) {
            billTypeId = (Long)mappingBillType.calcMapValue(linkEntityMap.getSrcFldPropertys(), sourceRows);
        } else {
            return true;
        }

        if (billTypeId == null || Long.compare(0L, billTypeId) == 0) { // 结果可能返回为空
            return true;
        }
        mappingId.set(billTypeId);

        // An id outside the target's bill types is rejected. If the id still loads as a bill type
        // record, the message names it as belonging to another form; otherwise it reports the raw
        // id.
        if (!targetBillTypeObjs.containsKey(billTypeId)) {
            String failMessage =
                String.format(ResManager.loadKDString("计算公式算出的单据类型Id【%s】无效",
                    "CreateTargetBillAction_13", "bos-mservice-operation"),
                    billTypeId.toString());

            Object[] objs = BusinessDataReader.load(new Object[] {billTypeId},
                billTypeProp.getDynamicComplexPropertyType());
            if (objs != null && objs.length > 0) {
                DynamicObject obj = (DynamicObject)objs[0];
                failMessage =
                    String.format(ResManager.loadKDString("计算公式算出的单据类型【%s】，不属于目标单，不能给字段赋值",
                        "CreateTargetBillAction_14", "bos-mservice-operation"),
                        obj.get("name").toString());
            }

            addErrorReport(sourceRows, failMessage);
            return false;
        }
        DynamicObject billTypeObj = targetBillTypeObjs.get(billTypeId);
        String billTypeName = billTypeObj.get("name").toString();
        String status = billTypeObj.getString("status");
        String enable = billTypeObj.getString("enable");
        // Enabled means "1" and audited means status "C", both compared case-insensitively; a
        // disabled type is reported before the audit check.
        if (!StringUtils.equalsIgnoreCase("1", enable)) { // 已禁用
            String failMessage =
                String.format(
                    ResManager.loadKDString("单据类型字段值计算公式，计算出的单据类型【%s】已经禁用",
                        "CreateTargetBillAction_15", "bos-mservice-operation"),
                    billTypeName);
            addErrorReport(sourceRows, failMessage);
            return false;
        }

        if (!StringUtils.equalsIgnoreCase("C", status)) { // 未审核
            String failMessage =
                String.format(
                    ResManager.loadKDString("单据类型字段值计算公式，计算出的单据类型【%s】未审核",
                        "CreateTargetBillAction_16", "bos-mservice-operation"),
                    billTypeName);
            addErrorReport(sourceRows, failMessage);
            return false;
        }
        mappingName.set(billTypeName);
        return true;
    }

    /**
     * Walks the ids in list order and returns the first that is enabled and audited. For [A
     * disabled, B unaudited, C ok] it returns C; with no match it reports the causes and returns
     * null.
     */
    private Long getEnabledBillTypeId(List<DynamicObject> sourceRows, List<Long> billTypeIds) {
        Long billTypeId = null;
        List<String> unAuditNames = new ArrayList<>();
        List<String> disableNames = new ArrayList<>();
        for (Long id : billTypeIds) {
            DynamicObject billTypeObj = targetBillTypeObjs.get(id);
            // Ids without a loaded record are skipped; if every id is skipped, the message below
            // reports them as deleted.
            if (billTypeObj == null) {
                continue;
            }

            String billTypeName = billTypeObj.get("name").toString();
            if (!isEnabledBillType(billTypeObj)) {
                disableNames.add(billTypeName);
                continue;
            }

            if (isAuditedBillType(billTypeObj)) {
                billTypeId = id;
                break;
            } else {
                unAuditNames.add(billTypeName);
            }
        }
        if (billTypeId == null) {
            String failMessage = null;

            if (!disableNames.isEmpty() && !unAuditNames.isEmpty()) {
                failMessage =
                    String.format(
                        ResManager.loadKDString("目标单据类型【%s】未审核，【%s】已禁用",
                            "CreateTargetBillAction_17", "bos-mservice-operation"),
                        StringUtils.join(unAuditNames.toArray(), ","), StringUtils.join(disableNames.toArray(), ","));
            } else if (!unAuditNames.isEmpty()) {
                failMessage =
                    String.format(ResManager.loadKDString("目标单据类型【%s】未审核",
                        "CreateTargetBillAction_18", "bos-mservice-operation"), StringUtils.join(unAuditNames.toArray(), ","));
            } else if (!disableNames.isEmpty()) {
                failMessage =
                    String.format(ResManager.loadKDString("目标单据类型【%s】已禁用",
                        "CreateTargetBillAction_19", "bos-mservice-operation"), StringUtils.join(disableNames.toArray(), ","));
            } else {
                // Neither list has entries, so none of the allowed ids were found among the
                // target's bill types; the message lists the raw ids.
                failMessage = String.format(
                    ResManager.loadKDString("目标单据类型【%s】已被删除",
                        "CreateTargetBillAction_20", "bos-mservice-operation"),
                    StringUtils.join(billTypeIds.toArray(), ","));
            }

            addErrorReport(sourceRows, failMessage);
        }
        return billTypeId;
    }

    private boolean isAuditedBillType(DynamicObject billTypeObj) {
        String status = billTypeObj.getString("status");
        return StringUtils.equalsIgnoreCase("C", status);
    }

    private boolean isEnabledBillType(DynamicObject billTypeObj) {
        String enable = billTypeObj.getString("enable");
        return StringUtils.equalsIgnoreCase("1", enable);
    }

    /**
     * Loads every bill type whose billformid equals the target form name, keyed by id, with the
     * status and enable fields the checks above read.
     */
    private Map<Object, DynamicObject> loadBillTypeObjs() {
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("billformid", "=", targetMainType.getName());
        return BusinessDataServiceHelper.loadFromCache("bos_billtype",
            "id, number, name, status, enable, isdefault", filters);
    }

}
