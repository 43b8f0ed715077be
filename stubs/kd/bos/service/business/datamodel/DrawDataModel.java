/* Plain stand-in for the host platform (not its real code): a data model over one target bill (new or given), with entry row helpers and context variables. */
package kd.bos.service.business.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.orm.store.DataStore;

public class DrawDataModel implements IDataModel {

    private final String entityName;
    private DynamicObject dataEntity;
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DrawDataModel(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    /**
     * A blank bill of the entity; its main org takes the context variable named by the metadata
     * mainOrg, its bill type the one of the bill-type default value provider (as references).
     */
    @Override
    public void createNewData() {
        DynamicObject obj = DataStore.newObject(entityName);
        Map<String, Object> meta = DataStore.getMetadata(entityName);
        Object mainOrg = meta.get("mainOrg");
        if (mainOrg != null && contextVariables.get(mainOrg.toString()) != null) {
            setRef(obj, mainOrg.toString(), "bos_org", contextVariables.get(mainOrg.toString()));
        }
        Object billType = meta.get("billType");
        Object provider = services.get(IDefValueProvider.class);
        if (billType != null && provider instanceof BillTypeDefValueProvider) {
            setRef(obj, billType.toString(), "bos_billtype", ((BillTypeDefValueProvider) provider).getBillTypeId());
        }
        setData(obj);
    }

    private static void setRef(DynamicObject obj, String key, String entity, Object pk) {
        DynamicObject ref = DataStore.read(entity, pk);
        if (ref != null) {
            obj.set(key, ref);
        }
    }

    /** Takes the given bill (a DynamicObject) as the model's data. */
    public void createNewData(Object data) {
        setData((DynamicObject) data);
    }

    /** Takes the given bill as the model's data, to add rows to it. */
    public void draw(DynamicObject data) {
        setData(data);
    }

    private void setData(DynamicObject data) {
        dataEntity = data;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** Nothing to drop: a new bill has no rows. */
    @Override
    public void clearNoDataRow() {
    }

    @Override
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    public void removeContextVariable(String name) {
        contextVariables.remove(name);
    }

    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    public int getEntryRowCount(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey).size();
    }

    /** Appends count blank rows of the entry's row type. */
    public void batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        for (int i = 0; i < count; i++) {
            rows.add(new DynamicObject(rows.getDynamicObjectType()));
        }
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
        return dataEntity.getDynamicObjectCollection(entryKey).get(rowIndex);
    }

    public DynamicObject getEntryCurrentRow(String entryKey) {
        return getEntryEntity(entryKey, currentRows.getOrDefault(entryKey, 0));
    }
}
