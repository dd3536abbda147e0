package kd.fi.ar.formplugin.botp.cv;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Fills the original bills pushed from finance receivable bills: source bills, rows, totals and
 * fixed fields, and hands them to the invoicing app's value service.
 */
public class ArBill2OriginalBillCommonUtil {

    /**
     * Length of the remark on the original bill.
     */
    private static final int REMARK_LENGTH = 200;

    private static final int DEFAULT_AMT_PRECISION = 2;

    private Boolean chooseMaterial;

    private DynamicObject localCurrency;

    /**
     * Loads the source bills of all converted bills in one call, keyed by id.
     */
    @SuppressWarnings("unchecked")
    public void fillSourceMap(ExtendedDataEntity[] bills, Map<String, DynamicProperty> fldProperties, Map<Object, DynamicObject> sourceMap,
        String srcEntity) {
        DynamicProperty idProperty = fldProperties.get("id");
        Set<Object> ids = new HashSet<>();
        for (ExtendedDataEntity bill : bills) {
            for (DynamicObject sourceRow : (List<DynamicObject>) bill.getValue("ConvertSource")) {
                ids.add(idProperty.getValue(sourceRow));
            }
        }
        QFilter filter = new QFilter("id", "in", ids);
        for (DynamicObject source : BusinessDataServiceHelper.load(srcEntity, "id,billno,recamount,asstact,org", new QFilter[] {filter})) {
            sourceMap.put(source.get("id"), source);
        }
    }

    public void setRemark(DynamicObject bill) {
        String remark = bill.getString("remark");
        if (remark != null) {
            remark = remark.trim();
            bill.set("remark", remark.length() > REMARK_LENGTH ? remark.substring(0, REMARK_LENGTH) : remark);
        }
    }

    public void setBillNoByDB(DynamicObject bill) {
        bill.set("billno", String.valueOf(DB.genLongId("t_sim_original_bill")));
    }

    /**
     * Buyer from the source bill's customer, seller from its org.
     */
    public void setBuyerAndSallerInfo(ExtendedDataEntity bill, DynamicObject source) {
        DynamicObject customer = source.getDynamicObject("asstact");
        if (customer != null) {
            bill.setValue("buyername", customer.getString("name"));
            bill.setValue("buyertaxno", customer.getString("taxno"));
        }
        DynamicObject org = source.getDynamicObject("org");
        if (org != null) {
            bill.setValue("salername", org.getString("name"));
            bill.setValue("salertaxno", org.getString("taxno"));
        }
    }

    public void setConstantData(DynamicObject bill, Map<String, Object> values) {
        bill.set("systemsource", "AR");
        if (values != null) {
            values.forEach(bill::set);
        }
    }

    public BigDecimal execTaxRate(String rate) {
        return new BigDecimal(rate).stripTrailingZeros();
    }

    /**
     * The local amount of a foreign one: divided by the rate for an indirect quotation ("1"),
     * multiplied otherwise.
     */
    public BigDecimal calToAmount(String quotation, BigDecimal exrate, BigDecimal amount, DynamicObject currency) {
        int precision = amtPrecision(currency);
        if ("1".equals(quotation)) {
            return amount.divide(exrate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(exrate).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * Whether a row with both a material and an expense item keeps the material: true unless the
     * configuration ArBillChooseMaterial is "false".
     */
    public boolean bothItemExistChooseMaterial(DynamicObject bill) {
        if (chooseMaterial == null) {
            QFilter filter = new QFilter("config_key", "=", "ArBillChooseMaterial");
            DynamicObject[] configs = BusinessDataServiceHelper.load("invsm_param_configuration", "config_value", new QFilter[] {filter});
            chooseMaterial = configs.length == 0 || !"false".equals(configs[0].getString("config_value"));
        }
        return chooseMaterial;
    }

    /**
     * A gift row, or a row discounted by its whole amount, stays one row valued at its price with
     * tax.
     */
    public void dealPresentItem(ArBill2OriginalBillCommonUtil handler, boolean isFrom, ExtendedDataEntity bill, DynamicObjectCollection rows,
        int seq, DynamicObject row, DynamicObject fromCurrency, String quotation, boolean hsbz, BigDecimal unitPrice, BigDecimal num,
        BigDecimal rate) {
        row.set("seq", seq);
        row.set("discountmode", ArBill2OriginalBillPlugin.GIFT);
        BigDecimal amountWithTax = unitPrice.multiply(num);
        if (!hsbz) {
            amountWithTax = amountWithTax.multiply(BigDecimal.ONE.add(rate));
        }
        amountWithTax = amountWithTax.setScale(DEFAULT_AMT_PRECISION, RoundingMode.HALF_UP);
        setAmounts(row, "from", amountWithTax, rate, amtPrecision(fromCurrency), BigDecimal.ONE);
        BigDecimal localWithTax =
            isFrom ? handler.calToAmount(quotation, (BigDecimal) bill.getValue("exrate"), amountWithTax, fromCurrency) : amountWithTax;
        setAmounts(row, "", localWithTax, rate, DEFAULT_AMT_PRECISION, BigDecimal.ONE);
        rows.add(row);
    }

    /**
     * The discount row: a copy of the goods row without quantity, price and discount, holding the
     * discount as negative amounts.
     */
    public DynamicObject createNewRow(int seq, DynamicObject row, BigDecimal amountWithTax, BigDecimal amount, BigDecimal tax,
        DynamicObjectCollection rows, boolean hsbz) {
        DynamicObject newRow = new DynamicObject();
        newRow.putAll(row);
        newRow.keySet().removeAll(Arrays.asList("num", "unitprice", "discountmode", "discountamount", "fromdiscountamount", "discountrate"));
        newRow.set("seq", seq);
        for (String prefix : new String[] {"", "from"}) {
            newRow.set(prefix + "amount", amount.negate());
            newRow.set(prefix + "tax", tax.negate());
            newRow.set(prefix + "taxamount", amountWithTax.negate());
        }
        newRow.set("remainvalidamount", hsbz ? amountWithTax.negate() : amount.negate());
        newRow.set("remainvalidtax", tax.negate());
        newRow.set("oritaxamount", amountWithTax.negate());
        newRow.set("orifromtaxamount", amountWithTax.negate());
        rows.add(newRow);
        return newRow;
    }

    /**
     * The foreign amounts of a discount row, from the goods row's foreign discount.
     */
    public void dealItemFromInfo(DynamicObject newRow, BigDecimal rate, DynamicObject row, DynamicObject fromCurrency) {
        BigDecimal discountWithTax = row.getBigDecimal("fromdiscountamount");
        setAmounts(newRow, "from", discountWithTax, rate, amtPrecision(fromCurrency), BigDecimal.ONE.negate());
        newRow.set("orifromtaxamount", discountWithTax.negate());
    }

    public void setCurrencyAndAmount(ExtendedDataEntity bill, BigDecimal amount, BigDecimal tax) {
        bill.setValue("invoiceamount", amount);
        bill.setValue("totaltax", tax);
        bill.setValue("totalamount", amount.add(tax));
        if (localCurrency == null) {
            QFilter filter = new QFilter("number", "=", "CNY");
            DynamicObject[] currencies = BusinessDataServiceHelper.load("bd_currency", "id,number,amtprecision", new QFilter[] {filter});
            localCurrency = currencies.length == 0 ? null : currencies[0];
        }
        bill.setValue("currency", localCurrency);
    }

    /**
     * Forgets the configuration and the currency read so far.
     */
    public void clear() {
        chooseMaterial = null;
        localCurrency = null;
    }

    public void setOriginalBillValueByInvoke(List<DynamicObject> bills) {
        DispatchServiceHelper.invokeBizService("imc", "sim", "OriginalBillService", "setOriginalBillValue", bills);
    }

    /**
     * Splits an amount with tax at the rate into amount and tax, and sets the three, times sign, in
     * the row's fields of the given prefix.
     */
    private static void setAmounts(DynamicObject row, String prefix, BigDecimal amountWithTax, BigDecimal rate, int precision,
        BigDecimal sign) {
        BigDecimal amount = amountWithTax.divide(BigDecimal.ONE.add(rate), precision, RoundingMode.HALF_UP);
        row.set(prefix + "taxamount", amountWithTax.multiply(sign));
        row.set(prefix + "amount", amount.multiply(sign));
        row.set(prefix + "tax", amountWithTax.subtract(amount).multiply(sign));
    }

    private static int amtPrecision(DynamicObject currency) {
        return currency == null || currency.get("amtprecision") == null ? DEFAULT_AMT_PRECISION : (int) currency.getLong("amtprecision");
    }
}
