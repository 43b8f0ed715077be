/*
 * The conversion engine's argument checks, the rule order of CRComparator, and
 * PushHelper.setFilterPolicy.
 */
package kd.fi.dcm.business.botp.convert;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.fi.dcm.business.botp.convert.actions.PushHelper;
import kd.fi.dcm.business.task.TaskTestSupport;
import kd.fi.dcm.common.task.model.PushRecordDO;

class ConvertEngineTest {

    @BeforeEach
    void setUp() throws Exception {
        // Each test starts from freshly loaded example data, so a test's writes do not carry over
        // to the next.
        TaskTestSupport.loadExample();
    }

    /**
     * Only rows and entity numbers are set; a new PushRecordDO gives the engine empty working
     * state.
     */
    private static ConvertOperationResult push(List<ListSelectedRow> rows, String source, String target) {
        PushArgs args = new PushArgs();
        args.setSelectedRows(rows);
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        return new ConvertEngine().push(args, new PushRecordDO());
    }

    @Test
    void argumentsAreCheckedInOrder() {
        List<ListSelectedRow> rows = new ArrayList<>();
        // With no rows and no entity types, the row message wins, so the selection check runs
        // first.
        assertEquals("未选择需要下推的数据", push(rows, null, null).getMessage());
        rows.add(new ListSelectedRow(1001L));
        // An empty source number fails even though a target is given, so the source is checked
        // before the target.
        assertEquals("未指定源单类型", push(rows, "", "dcm_collrecord").getMessage());
        // A target of only a space counts as unspecified, and the result is not successful.
        ConvertOperationResult result = push(rows, "ar_bill", " ");
        assertFalse(result.isSuccess());
        assertEquals("未指定目标单类型", result.getMessage());
    }

    @Test
    void conditionedRulesComeFirstThenDefaultOnes() {
        // The four rules differ only in the default flag and run condition: none, flag only,
        // expression only, and filter rows together with the flag.
        DataStore.load("{\"rules\": ["
            + "{\"id\": \"plain\", \"number\": \"plain\", \"source\": \"s\", \"target\": \"t\"},"
            + "{\"id\": \"default\", \"number\": \"default\", \"source\": \"s\", \"target\": \"t\", \"default\": true},"
            + "{\"id\": \"expr\", \"number\": \"expr\", \"source\": \"s\", \"target\": \"t\", \"runCondition\": {\"expression\": \"a > 1\"}},"
            + "{\"id\": \"rows\", \"number\": \"rows\", \"source\": \"s\", \"target\": \"t\", \"default\": true, \"runCondition\": {\"filterCondition\": {\"filterRow\": ["
            + "{\"compareType\": \"10\", \"fieldName\": \"a\", \"logic\": \"0\", \"value\": [{\"value\": \"1\"}]}]}}}]}");
        List<ConvertRuleElement> rules = new ArrayList<>(ConvertRuleCache.loadRules("s", "t"));
        rules.sort(new CRComparator());
        // "rows" comes first although it is also marked default, so a run condition outranks the
        // default flag; filter rows rank above a bare expression, and a default rule without a
        // condition ranks above a plain one.
        assertEquals(List.of("rows", "expr", "default", "plain"),
            rules.stream().map(ConvertRuleElement::getId).collect(Collectors.toList()));
    }

    @Test
    void strategyFiltersAreAppendedToTheRuleFilter() {
        ConvertRuleElement rule = ConvertMetaServiceHelper.loadRule("R_AR_REC");
        // Strategy 801's filter is merged into the loaded rule's filter policy.
        PushHelper.setFilterPolicy(rule, DataStore.read("dcm_recordstrategy", 801L));
        List<SimpleFilterRow> rows = rule.getFilterPolicy().getCondition().getFilterCondition().getFilterRow();
        assertEquals(2, rows.size());
        // The rule's own billstatus row stays first, and the strategy's row follows it.
        assertEquals("billstatus", rows.get(0).getFieldName());
        // org.id keeps its last segment only
        assertEquals("id", rows.get(1).getFieldName());
        // The appended row keeps the strategy's compare code "10" and its value "1".
        assertEquals("10", rows.get(1).getCompareType());
        assertEquals("1", rows.get(1).getValue().get(0).getValue());

        // The policy object is held to check that a second call reuses it.
        Object policy = rule.getFilterPolicy();
        PushHelper.setFilterPolicy(rule, DataStore.read("dcm_recordstrategy", 802L));
        assertSame(policy, rule.getFilterPolicy());
        // After strategy 802 the policy is still the same object and still holds two rows.
        assertEquals(2, rule.getFilterPolicy().getCondition().getFilterCondition().getFilterRow().size());
    }
}
