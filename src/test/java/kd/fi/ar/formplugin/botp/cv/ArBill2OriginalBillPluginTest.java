/*
 * Tests ArBill2OriginalBillPlugin in two phases. push runs beforeBuildRowCondition and collects
 * KDBizException refusals, and convert runs afterConvert on bills built by the helpers below. All
 * data lives as plain rows in the static DB. Expectations are space-joined strings, so nulls and
 * decimal scale count.
 */
package kd.fi.ar.formplugin.botp.cv;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

class ArBill2OriginalBillPluginTest {

    private static final DynamicObject CNY = row("id", 1L, "number", "CNY", "amtprecision", 2L);

    @BeforeEach
    void emptyDatabase() {
        // DB and DispatchServiceHelper.CALLS are static, so without this, rows and calls from an
        // earlier test would leak into this one.
        DB.clear();
        DispatchServiceHelper.CALLS.clear();
    }

    @Test
    void refusesPushesOverTheLimitOrAlreadyInvoiced() {
        // A push limit of 1 refuses three selected rows that name two bills.
        store("invsm_param_configuration", row("config_key", "ArBillPushLimit", "config_value", "1"));
        assertEquals("应收下推一次不能超过1个单据", refusal(1L, 2L, 2L));
        // Without the clear, the limit of 1 would refuse the next pushes before their own check
        // ran.
        DB.clear();
        // Both bills already have an ar_invoice downstream, so AR-1 and AR-2 are listed but the
        // unlinked AR-3 is not.
        link("ar_finarbill", 1L, 0L, "ar_invoice", 900L);
        link("ar_finarbill", 2L, 0L, "ar_invoice", 901L);
        assertEquals("单据：AR-1、AR-2，已通过开票单进行开票，请检查。", refusal(1L, 2L, 3L));
        DB.clear();
        // An original bill is the source of a link into AR-2, so only AR-2 is refused.
        link("sim_original_bill", 800L, 0L, "ar_finarbill", 2L);
        assertEquals("财务应收单据：AR-2，上游已存在开票申请，不允许重复下推。", refusal(1L, 2L));
    }

    @Test
    void refusesPushesWhoseEstimateBillsAreInvoicedWhenConfigured() {
        // Setting ArEnablePreOriginalWf to false turns the estimate-bill checks on; the next test
        // shows they stay off when the key is absent.
        store("invsm_param_configuration", row("config_key", "ArEnablePreOriginalWf", "config_value", "false"));
        // Estimate bill 50 feeds AR-1 and also has original bill 900 downstream.
        link("ar_busbill", 50L, 51L, "ar_finarbill", 1L);
        link("ar_busbill", 50L, 51L, "sim_original_bill", 900L);
        assertEquals("财务应收单据：AR-1，上游暂估应收单已开票，财务应收单不允许再下推开票。", refusal(1L, 2L));
        // Only the links are removed; the configuration stays, so the second check runs alone.
        DB.rows("botp_link").clear();
        storeSameSourceEstimateBill();
        assertEquals("财务应收单据：AR-1，存在同源且已开票的暂估应收单，财务应收单不允许再下推开票。", refusal(1L, 2L));
    }

    @Test
    void passesCleanPushWithEstimateChecksOffByDefault() {
        storeSameSourceEstimateBill();
        assertDoesNotThrow(() -> push(1L, 2L));
    }

    @Test
    void rebuildsLocalBillsRowsAndTotals() {
        // setCurrencyAndAmount finds this row by the number CNY, and the bill must end up holding
        // it.
        store("bd_currency", CNY);
        store("ar_finarbill", source(1L, "1331.40"), source(2L, "-113.00"));
        DynamicObject plain = item("13", "NULL", "0.00", "1000.00", "130.00", "1000.00", "130.00");
        plain.set("materielfield", row("name", "Laptop", "number", "M-001"));
        // A 6% row with a 10.60 whole-bill discount and only an expense item, which supplies its
        // name and code.
        DynamicObject discounted = item("6", "TOTAL", "10.60", "200.00", "12.00", "200.00", "12.00");
        discounted.set("expenseitem", row("name", "Installation", "number", "E-001"));
        // With no ArBillChooseMaterial configuration, the material wins and expenseitem ends up
        // null.
        DynamicObject gift = item("13", "GIFT", "11.30", "10.00", "1.30", "10.00", "1.30");
        gift.set("materielfield", row("name", "Mouse", "number", "M-002"));
        gift.set("expenseitem", row("name", "Accessories", "number", "E-002"));
        DynamicObject bill = bill(CNY, 1L, plain, discounted, gift);
        bill.set("remark", "  March delivery  ");
        DynamicObject redBill = bill(CNY, 2L, item("13", "TOTAL", "11.30", "-100.00", "-13.00", "-100.00", "-13.00"));
        redBill.set("remark", String.join("", Collections.nCopies(201, "x")));

        convert(bill, redBill);

        List<DynamicObject> rows = bill.getDynamicObjectCollection("sim_original_bill_item");
        // The discount row is inserted after the discounted row, and the rows are numbered 1 to 4.
        assertEquals(4, rows.size());
        assertEquals("1 Laptop M-001 0.13 1000.00 130.00 1130.00 0", values(rows.get(0), "seq", "goodsname", "spbm", "taxrate", "amount", "tax",
            "taxamount", "discountamount"));
        assertEquals("2 Installation E-001 200.00 12.00 212.00 212.00", values(rows.get(1), "seq", "goodsname", "spbm", "amount", "tax",
            "taxamount", "remainvalidamount"));
        // The discount row: 10.60 split at 6% gives 10.00 and 0.60, negative in both local and
        // foreign fields, with num removed.
        assertEquals("3 Installation null -10.00 -0.60 -10.60 -10.60 -10.00 -0.60 -10.60", values(rows.get(2), "seq", "goodsname", "num",
            "amount", "tax", "taxamount", "remainvalidamount", "fromamount", "fromtax", "fromtaxamount"));
        // The gift row is valued at its 11.30 price with tax: 11.30 / 1.13 = 10.00, plus 1.30 tax.
        assertEquals("4 GIFT Mouse M-002 null 10.00 1.30 11.30 10.00 1.30", values(rows.get(3), "seq", "discountmode", "goodsname", "spbm",
            "expenseitem", "amount", "tax", "taxamount", "fromamount", "fromtax"));
        // The totals leave the gift out: 1000.00 + 200.00 - 10.00 = 1190.00 and 130.00 + 12.00 -
        // 0.60 = 141.40, which sum to the source's 1331.40. With rate 1, the foreign totals equal
        // the local ones.
        assertEquals("1190.00 141.40 1331.40 1190.00 141.40 1331.40 March delivery AR Buyer 1 Seller 1",
            values(bill, "invoiceamount", "totaltax", "totalamount", "foreigninvoiceamount", "foreigntax", "foreigntotalamount", "remark",
                "systemsource", "buyername", "salername"));
        assertEquals(CNY, bill.get("currency"));
        // The middle part has the 32 lowercase hex digits that UUID.getBatchNumber returns, and
        // the end is the bill's position in the set.
        assertTrue(bill.getString("originbillseq").matches("100_[0-9a-f]{32}_0"), bill.getString("originbillseq"));
        assertTrue(redBill.getString("originbillseq").endsWith("_1"));
        assertEquals("1 -100.00 -13.00 -113.00", values(redBill.getDynamicObjectCollection("sim_original_bill_item").get(0), "seq", "amount",
            "tax", "taxamount"));
        assertEquals(1, redBill.getDynamicObjectCollection("sim_original_bill_item").size());
        // The 201-character remark is cut to REMARK_LENGTH, which is 200.
        assertEquals(200, redBill.getString("remark").length());
        // Both bills go in one call, in set order.
        assertEquals(1, DispatchServiceHelper.CALLS.size());
        DispatchServiceHelper.Call call = DispatchServiceHelper.CALLS.get(0);
        assertEquals("OriginalBillService.setOriginalBillValue", call.service + "." + call.method);
        assertEquals(Arrays.asList(bill, redBill), call.params[0]);
    }

    @Test
    void rebuildsForeignBillDiscountAndGiftFromExchangeRate() {
        store("ar_finarbill", source(1L, "101.70"));
        DynamicObject discounted = item("13", "TOTAL", "22.60", "200.00", "26.00", "100.00", "13.00");
        discounted.set("fromdiscountamount", new BigDecimal("11.30"));
        DynamicObject gift = item("13", "GIFT", "22.60", "20.00", "2.60", "10.00", "1.30");
        gift.set("fromdiscountamount", new BigDecimal("11.30"));
        // With hsbz "0", the price excludes tax: 10.00 × 1.13 = 11.30 foreign, and since quotation
        // "1" makes calToAmount divide, 11.30 / 0.5 = 22.60 local.
        gift.set("unitprice", new BigDecimal("10.00"));
        DynamicObject bill = bill(row("number", "USD", "amtprecision", 2L), 1L, discounted, gift);
        bill.set("quotation", "1");
        bill.set("exrate", new BigDecimal("0.5"));
        bill.set("hsbz", "0");

        convert(bill);

        List<DynamicObject> rows = bill.getDynamicObjectCollection("sim_original_bill_item");
        // 22.60 and 11.30 split at 13% and negated; remainvalidamount is the amount without tax,
        // which createNewRow sets when hsbz is false.
        assertEquals("-20.00 -2.60 -22.60 -20.00 -10.00 -1.30 -11.30", values(rows.get(1), "amount", "tax", "taxamount", "remainvalidamount",
            "fromamount", "fromtax", "fromtaxamount"));
        assertEquals("20.00 2.60 22.60 20.00 10.00 1.30 11.30", values(rows.get(2), "amount", "tax", "taxamount", "remainvalidamount",
            "fromamount", "fromtax", "fromtaxamount"));
        // The gift is excluded again: 200.00 - 20.00 = 180.00, 26.00 - 2.60 = 23.40, and foreign
        // 90.00 + 11.70 = 101.70, the source's recamount.
        assertEquals("180.00 23.40 90.00 11.70 101.70", values(bill, "invoiceamount", "totaltax", "foreigninvoiceamount", "foreigntax",
            "foreigntotalamount"));
    }

    @Test
    void handsBillsToValueServiceInBatchesOf500() {
        store("ar_finarbill", source(1L, "0.00"));
        DynamicObject[] bills = new DynamicObject[501];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = bill(CNY, 1L);
        }

        convert(bills);

        // 501 bills give one batch of 500 and one of 1.
        assertEquals(2, DispatchServiceHelper.CALLS.size());
        assertEquals(500, ((List<?>) DispatchServiceHelper.CALLS.get(0).params[0]).size());
        assertEquals(1, ((List<?>) DispatchServiceHelper.CALLS.get(1).params[0]).size());
    }

    private static void storeSameSourceEstimateBill() {
        // AR-1 and AR-2 differ only in source number; the estimate bill below shares SO-1 with
        // AR-1 alone and is linked to original bill 901.
        store("ar_finarbill", row("id", 1L, "billno", "AR-1", "org", row("id", 7L), "sourcebilltype", "sm_salorder", "sourcebillno", "SO-1"),
            row("id", 2L, "billno", "AR-2", "org", row("id", 7L), "sourcebilltype", "sm_salorder", "sourcebillno", "SO-2"));
        store("ar_busbill", row("id", 60L, "org", 7L, "sourcebilltype", "sm_salorder", "sourcebillno", "SO-1", "entry.id", 61L));
        link("ar_busbill", 60L, 61L, "sim_original_bill", 901L);
    }

    private static String refusal(Long... ids) {
        // Fails the test if the push passes.
        return assertThrows(KDBizException.class, () -> push(ids)).getMessage();
    }

    private static void push(Long... ids) {
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        for (Long id : ids) {
            // The billno AR-id matches the numbers that source builds and that the refusal
            // messages quote.
            selectedRows.add(new ListSelectedRow(id, "AR-" + id));
        }
        plugin().beforeBuildRowCondition(new BeforeBuildRowConditionEventArgs(selectedRows));
    }

    private static void convert(DynamicObject... bills) {
        plugin().afterConvert(new AfterConvertEventArgs(new ExtendedDataEntitySet("sim_original_bill", Arrays.asList(bills)),
            Collections.singletonMap("id", new DynamicProperty("id"))));
    }

    private static ArBill2OriginalBillPlugin plugin() {
        // Each push or convert gets a freshly initialized plugin.
        ArBill2OriginalBillPlugin plugin = new ArBill2OriginalBillPlugin();
        plugin.initialize("ar_finarbill", "sim_original_bill");
        return plugin;
    }

    private static DynamicObject source(Long id, String recAmount) {
        // Customer and org carry only names, so the taxno fields come out null.
        return row("id", id, "billno", "AR-" + id, "recamount", new BigDecimal(recAmount), "asstact", row("name", "Buyer " + id), "org",
            row("name", "Seller " + id));
    }

    private static DynamicObject bill(DynamicObject currency, Long sourceId, DynamicObject... items) {
        // The defaults make a local bill: quotation "0" and rate 1, so calToAmount multiplies by
        // 1, and hsbz "1" means prices include tax.
        return row("fromcurr", currency, "quotation", "0", "exrate", BigDecimal.ONE, "hsbz", "1", "sim_original_bill_item", rows(items),
            "ConvertSource", rows(row("id", sourceId)));
    }

    /**
     * An item row of quantity 1, priced at its amount with tax.
     */
    private static DynamicObject item(String rate, String mode, String discount, String amount, String tax, String fromAmount,
        String fromTax) {
        // taxamount, amount + tax, is also the unit price; for example, 1000.00 + 130.00 =
        // 1130.00.
        BigDecimal taxAmount = new BigDecimal(amount).add(new BigDecimal(tax));
        return row("taxrate", rate, "discountmode", mode, "discountamount", new BigDecimal(discount), "fromdiscountamount",
            new BigDecimal(discount), "num", BigDecimal.ONE, "unitprice", taxAmount, "amount", new BigDecimal(amount), "tax", new BigDecimal(tax),
            "taxamount", taxAmount, "fromamount", new BigDecimal(fromAmount), "fromtax", new BigDecimal(fromTax), "fromtaxamount",
            new BigDecimal(fromAmount).add(new BigDecimal(fromTax)));
    }

    private static void link(String srcEntity, Long srcId, Long srcEntryId, String tgtEntity, Long tgtId) {
        store("botp_link", row("sbillentity", srcEntity, "sbillid", srcId, "sentryid", srcEntryId, "tbillentity", tgtEntity, "tbillid", tgtId));
    }

    private static void store(String entity, DynamicObject... rows) {
        DB.rows(entity).addAll(Arrays.asList(rows));
    }

    private static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    private static DynamicObject row(Object... fields) {
        DynamicObject row = new DynamicObject();
        // Arguments alternate between name and value; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return row;
    }

    private static String values(DynamicObject row, String... fields) {
        // String.valueOf prints null fields as null and BigDecimals with their scale, so 1000.0
        // would not match 1000.00.
        return Arrays.stream(fields).map(row::get).map(String::valueOf).collect(Collectors.joining(" "));
    }
}
