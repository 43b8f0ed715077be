/* Plain stand-in for the host platform (not its real code): a conversion step that writes the rule's field map onto the target heads and entry rows. */
package kd.bos.service.botp.convert.actions;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.mapping.IMappingField;

public class MappingFieldAction extends AbstractConvertAction {

    public MappingFieldAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    /**
     * Each head and entry row listed in the target set takes, for every field map onto its
     * entity, the value of its first "ConvertSource" row (a head: the first row of its group).
     */
    @Override
    protected void doAction() {
        String headKey = context.getTargetMainType().getName();
        Map<EntityType, List<IMappingField>> targetFields = ruleContext.getRuleCompiler().getLinkEntityMap()
                .getTargetFields();
        for (Map.Entry<EntityType, List<IMappingField>> item : targetFields.entrySet()) {
            String entityKey = item.getKey().getName();
            String prefix = entityKey.equals(headKey) ? "" : entityKey + ".";
            for (ExtendedDataEntity target : getTargetExtendedDataEntities().FindByEntityKey(entityKey)) {
                @SuppressWarnings("unchecked")
                List<DynamicObject> sourceRows = (List<DynamicObject>) target.getValue("ConvertSource");
                if (sourceRows == null || sourceRows.isEmpty()) {
                    continue;
                }
                DynamicObject sourceRow = sourceRows.get(0);
                for (IMappingField field : item.getValue()) {
                    String targetKey = field.getFieldMap().getTargetFieldKey().substring(prefix.length());
                    target.getDataEntity().set(targetKey, sourceRow.get(field.getFieldMap().getSourceFieldKey()));
                }
            }
        }
    }
}
