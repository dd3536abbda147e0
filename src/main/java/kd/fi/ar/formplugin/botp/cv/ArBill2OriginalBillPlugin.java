/*
 * Pushes financial receivable bills down into original bills for invoicing, in two phases. Before
 * row conditions are built, the selected bill ids are checked against a configurable count limit,
 * against invoices already raised from the same source, and against existing upstream original
 * bills; unless the pre-original workflow option is on, they are also checked through their
 * upstream business receivable bills. Each failed check throws a single error that lists every
 * offending bill number. After conversion, each target bill's item rows are rebuilt (goods name
 * and code, fractional tax rate, discounts split into separate rows), header totals are set from
 * the running sums, and the bills are handed to the shared util in batches of 500. One util
 * instance serves the whole afterConvert call and is cleared before the batched calls.
 */
package kd.fi.ar.formplugin.botp.cv;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.util.UUID;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

public class ArBill2OriginalBillPlugin extends AbstractConvertPlugIn {

    private static final Log LOGGER = LogFactory.getLog(ArBill2OriginalBillPlugin.class);

    /**
     * Compared case-insensitively with the number of the target's fromcurr; any other currency
     * number switches afterConvert to the foreign-currency branches.
     */
    private static final String RMB = "cny";

    /**
     * Scale for the pre-tax part of a split discount, rounded HALF_UP, so the tax part absorbs the
     * rounding remainder.
     */
    private static final int IMC_AMT_PRECISION = 2;

    private static final int IMC_NUM_PRECISION = 8;

    public static final String NULL = "NULL";

    public static final String PERCENT = "PERCENT";

    public static final String TOTAL = "TOTAL";

    /**
     * Discount mode that marks a gift row. Such a row goes to the present-item path only when the
     * bill's receivable amount is not negative and the row's discount is non-zero.
     */
    public static final String GIFT = "GIFT";

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {

        super.beforeBuildRowCondition(e);
        Date start = new Date();
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Maps id to bill number so error messages can name bills; a repeated selection of the
        // same id keeps one entry, and the limit below counts distinct ids.
        HashMap<Long, String> idAndBillNoMap = new HashMap<>(selectedRows.size());
        Set<Long> pks = new HashSet<>(selectedRows.size());

        for (ListSelectedRow row : selectedRows) {
            // The cast requires Long primary keys; any other key type fails here with a
            // ClassCastException.
            Long pk = (Long) row.getPrimaryKeyValue();
            pks.add(pk);
            idAndBillNoMap.put(pk, row.getBillNo());
        }

        // Example: with a limit of 1000, selecting 1001 distinct bills throws, while 1000 passes.
        int limit = queryBatchBillLimit();
        if (pks.size() > limit) {
            throw new KDBizException(
                ResManager.loadKDString("应收下推一次不能超过%s个单据", "BusArBill2OriginalBillPlugin_3", "fi-ar-formplugin", new Object[] {limit}));

        }
        String srcBillextendName = getSrcMainType().getExtendName();
        // For each selected id, reports whether a same-source "ar_invoice" target already exists;
        // only entries with TRUE go into the message.
        Map<Long, Boolean> existTargetBillMap =
            ArApHelper.isHasSameTarBill(srcBillextendName, pks.toArray(new Long[0]), "ar_invoice");
        // 校验是否存在同源开票单
        StringBuilder errMsg = new StringBuilder();
        for (Entry<Long, Boolean> nextEntry : existTargetBillMap.entrySet()) {
            if (Boolean.TRUE.equals(nextEntry.getValue())) {
                // A separator is written only before the second and later numbers, so two hits
                // produce "A、B".
                if ((errMsg.length() > 0) && !"".equals(errMsg.toString())) {
                    errMsg.append('、');
                }
                errMsg.append(idAndBillNoMap.get(nextEntry.getKey()));
            }
        }

        // All offending numbers are gathered first, so one exception reports the whole list.
        if ((errMsg.length() > 0) && !"".equals(errMsg.toString())) {
            throw new KDBizException(ResManager.loadKDString("单据：%s，已通过开票单进行开票，请检查。", "BusArBill2OriginalBillPlugin_0",
                "fi-ar-formplugin", new Object[] {errMsg.toString()}));
        }

        // 原始单据下游按源单检查
        checkSrcIsOriginalBill(idAndBillNoMap);

        // The argument true is passed through to the helper as given; pushCheck runs only when the
        // helper returns false.
        if (!VerifyServiceHelper.enablePreOriginalWfConfig(true)) {
            pushCheck(idAndBillNoMap);
        }

        // timeDifferenceSecond truncates to whole seconds, so any phase that takes less than one
        // second logs 0.
        Date end = new Date();
        // 性能日志打印
        LOGGER.info(String.format("ArBill2OriginalBillPluginTimeLog:business[%s],time:[%s]", "beforeBuildRowCondition",
            timeDifferenceSecond(start, end)));
    }

    /**
     * 下推检查：财务应收单上游已存在原始单据时，不允许重复下推。
     */
    private void checkSrcIsOriginalBill(Map<Long, String> idAndBillNoMap) {
        Set<Long> pks = idAndBillNoMap.keySet();
        StringBuilder errMsg = new StringBuilder();
        // Keys of the result are financial bills that have a nearest upstream original bill; the
        // lists themselves are not inspected, so any returned key counts as a hit.
        Map<Long, List<Long>> srcIdMap =
            BOTPHelper.loadNearUpBillIds("ar_finarbill", "sim_original_bill", pks.toArray(new Long[0]));
        if (!srcIdMap.isEmpty()) {
            for (Entry<Long, List<Long>> entry : srcIdMap.entrySet()) {
                Long key = entry.getKey();
                String billNo = idAndBillNoMap.get(key);
                // A hit with no bill number in the selection map is not listed, and on its own it
                // does not cause the throw.
                if (!StringUtils.isEmpty(billNo)) {
                    if ((errMsg.length() > 0) && !"".equals(errMsg.toString())) {
                        errMsg.append('、');
                    }
                    errMsg.append(billNo);
                }
            }
        }
        if ((errMsg.length() > 0) && !"".equals(errMsg.toString())) {
            throw new KDBizException(ResManager.loadKDString("财务应收单据：%s，上游已存在开票申请，不允许重复下推。", "ArBill2OriginalBillPlugin_2",
                "fi-ar-formplugin", new Object[] {errMsg.toString()}));
        }

    }

    /**
     * Runs two checks in order: first through the nearest upstream business receivable bills, then
     * through business bills that match on org and source fields. The first check throws before
     * the second check queries anything.
     */
    private void pushCheck(HashMap<Long, String> idAndBillNoMap) {
        Set<Long> finArBillIds = idAndBillNoMap.keySet();
        StringBuilder errMsg = new StringBuilder();
        Map<Long, List<Long>> srcIdMap =
            BOTPHelper.loadNearUpBillIds("ar_finarbill", "ar_busbill", finArBillIds.toArray(new Long[0]));
        if (!srcIdMap.isEmpty()) {
            // Every upstream business bill id is gathered into one array so the target lookup is a
            // single call.
            List<Long> srcBusArIds = new ArrayList<>(8);
            for (Entry<Long, List<Long>> entry : srcIdMap.entrySet()) {
                List<Long> vList = entry.getValue();
                srcBusArIds.addAll(vList);
            }
            // 暂估应收单下推
            Map<Long, Set<Long>> dirtTargetBillIdMap =
                BOTPHelper.findDirtTargetBillIds("ar_busbill", srcBusArIds.toArray(new Long[0]), "sim_original_bill", "sim_original_bill");
            if (!dirtTargetBillIdMap.isEmpty()) {
                // A financial bill is reported when any of its upstream business bills has a
                // non-empty set of original-bill targets; a business bill whose set is empty is
                // ignored.
                for (Entry<Long, List<Long>> map : srcIdMap.entrySet()) {
                    Long key = map.getKey();
                    List<Long> value = map.getValue();
                    for (Entry<Long, Set<Long>> entryMap : dirtTargetBillIdMap.entrySet()) {
                        Long entryKey = entryMap.getKey();
                        Set<Long> entryMapValue = entryMap.getValue();
                        if (!entryMapValue.isEmpty()) {
                            if (value.contains(entryKey)) {
                                String finArBillNo = idAndBillNoMap.get(key);
                                if ((errMsg.length() > 0) && !"".equals(errMsg.toString())) {
                                    errMsg.append('、');
                                }
                                errMsg.append(finArBillNo);
                            }

                        }

                    }

                }
            }

        }
        if ((errMsg.length() > 0) && !"".equals(errMsg.toString())) {
            throw new KDBizException(ResManager.loadKDString("财务应收单据：%s，上游暂估应收单已开票，财务应收单不允许再下推开票。", "ArBill2OriginalBillPlugin_0",
                "fi-ar-formplugin", new Object[] {errMsg.toString()}));
        }

        // 检查是否存在同源且已开票的暂估应收单
        errMsg = new StringBuilder();
        // Reads org, source type and source number of each selected financial bill; these feed the
        // match filter that follows.
        DynamicObjectCollection finArCol = QueryServiceHelper.query("ar_finarbill", "id,org,billno,sourcebilltype,sourcebillno",
            new QFilter[] {new QFilter("id", "in", idAndBillNoMap.keySet())});
        Set<Long> orgIds = new HashSet<>(8);
        Set<String> sourceBillTypes = new HashSet<>(8);
        Set<String> sourceBillNos = new HashSet<>(8);
        Map<String, String> srcBillNoNoMap = new HashMap<>(8);
        for (DynamicObject finArInfo : finArCol) {
            orgIds.add(finArInfo.getLong("org"));
            String sourceBillType = finArInfo.getString("sourcebilltype");
            if (!StringUtils.isEmpty(sourceBillType)) {
                sourceBillTypes.add(sourceBillType);
            }
            String sourceBillNo = finArInfo.getString("sourcebillno");
            if (!StringUtils.isEmpty(sourceBillNo)) {
                sourceBillNos.add(sourceBillNo);
            }
            String billNo = finArInfo.getString("billno");
            // Keyed by source number, so two financial bills that share a source number leave only
            // the last one's bill number in the map.
            srcBillNoNoMap.put(sourceBillNo, billNo);
        }
        // Each of the three IN conditions matches against the union of values from all selected
        // bills, not against the values of one bill.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("sourcebilltype", "in", sourceBillTypes));
        filter.and(new QFilter("sourcebillno", "in", sourceBillNos));
        DynamicObjectCollection busArBillCol =
            QueryServiceHelper.query("ar_busbill", "id,sourcebillno,entry.id", new QFilter[] {filter});
        if (!busArBillCol.isEmpty()) {
            Set<Long> busArBillIdSet = new HashSet<>(busArBillCol.size());
            Set<Long> busArBillEntryIdSet = new HashSet<>(busArBillCol.size());
            for (DynamicObject busArBill : busArBillCol) {
                busArBillIdSet.add(busArBill.getLong("id"));
                busArBillEntryIdSet.add(busArBill.getLong("entry.id"));
            }
            // Looks up original-bill targets of the matched business bills using both header and
            // entry ids; only the header id is used as a key afterwards.
            Map<Long, List<Long>> targetBillIdMap = BOTPHelper.loadNearTarBillIds("ar_busbill", "entry",
                busArBillIdSet.toArray(new Long[0]), busArBillEntryIdSet.toArray(new Long[0]), "sim_original_bill");
            if (!targetBillIdMap.isEmpty()) {
                for (DynamicObject busArBillInfo : busArBillCol) {
                    Long busArBillId = busArBillInfo.getLong("id");
                    if (targetBillIdMap.containsKey(busArBillId)) {
                        String sourceBillNo = busArBillInfo.getString("sourcebillno");
                        // Resolves the business bill back to the financial bill through the shared
                        // source number; when no financial bill has that number, nothing is
                        // listed.
                        String finArBillNo = srcBillNoNoMap.get(sourceBillNo);
                        if (!StringUtils.isEmpty(finArBillNo)) {
                            if ((errMsg.length() > 0) && !"".equals(errMsg.toString())) {
                                errMsg.append('、');
                            }
                            errMsg.append(finArBillNo);
                        }
                    }
                }
            }
        }

        if ((errMsg.length() > 0) && !"".equals(errMsg.toString())) {
            throw new KDBizException(ResManager.loadKDString("财务应收单据：%s，存在同源且已开票的暂估应收单，财务应收单不允许再下推开票。", "ArBill2OriginalBillPlugin_1",
                "fi-ar-formplugin", new Object[] {errMsg.toString()}));
        }

    }

    /**
     * Empty override: the query parameters stay as the framework built them.
     */
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {}

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // 构建批量数据
        Date date0 = new Date();
        // This instance keeps state across the whole loop and is cleared at the end, before the
        // batched service call reuses it.
        ArBill2OriginalBillCommonUtil handler = getArBill2OriginalBillUtil();

        long start = System.currentTimeMillis();
        String tgtName = getTgtMainType().getName();
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);
        // 公共属性
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        // 基础数据
        String batchNumber = "100_" + UUID.getBatchNumber() + '_';
        int serialNo = 0;
        ArrayList<DynamicObject> entitys = new ArrayList<>();
        // 用来存储源头数据
        HashMap<Object, DynamicObject> sourceMap = new HashMap<Object, DynamicObject>();
        String srcBillName = getSrcMainType().getName();
        // 填充源头数据
        handler.fillSourceMap(extendedDataEntities, srcfldPro, sourceMap, srcBillName);
        Date date1 = new Date();
        LOGGER.info(String.format("ArBill2OriginalBillPluginTimeLog:business[%s],time:[%s]", "fillSourceMap",
            timeDifferenceSecond(date0, date1)));

        // Counts across all bills, because the item entities come back as one flat array for the
        // whole conversion; the code relies on that array listing rows in the same order as the
        // bills and their items.
        int itemEntitySeq = 0;
        for (ExtendedDataEntity entity : extendedDataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            List<DynamicObject> sourceBillRows = (List<DynamicObject>) entity.getValue("ConvertSource");

            // 业务数据填充
            // 原始单据中的备注
            handler.setRemark(dataEntity);

            // 原始单据的编码
            handler.setBillNoByDB(dataEntity);

            // 处理单据体
            DynamicObjectCollection items = dataEntity.getDynamicObjectCollection("sim_original_bill_item");
            DynamicObjectCollection itemsNews = new DynamicObjectCollection();

            // Only the first source row is read, so every row of one target bill takes its header
            // data from one source bill.
            DynamicObject sourceRow = sourceBillRows.get(0);
            Object sourceId = srcfldPro.get("id").getValue(sourceRow);
            DynamicObject sourceObj = sourceMap.get(sourceId);

            // Example: a fromcurr number of "CNY" or "cny" gives false, and "usd" gives true.
            boolean isFrom = !RMB.equalsIgnoreCase(dataEntity.getDynamicObject("fromcurr").getString("number"));

            // 设置买卖方信息
            handler.setBuyerAndSallerInfo(entity, sourceObj);

            // 设置特殊信息
            handler.setConstantData(dataEntity, null);
            dataEntity.set("originbillseq", batchNumber + serialNo);

            // A negative receivable amount skips discount handling entirely, so every row of such
            // a bill takes the plain path.
            BigDecimal recAmount = sourceObj.getBigDecimal("recamount");

            serialNo++;

            ExtendedDataEntity[] sim_original_bill_items = e.getTargetExtDataEntitySet().FindByEntityKey("sim_original_bill_item");

            // Renumbers the rows of each bill from 1; a split discount uses an extra number, so
            // rows after it move down by one.
            int seqIncrement = 0;

            BigDecimal invoiceAmount = BigDecimal.ZERO;

            BigDecimal totalTax = BigDecimal.ZERO;

            // 外币金额
            BigDecimal totalFromAmount = BigDecimal.ZERO;
            // 外币税额
            BigDecimal totalFromTax = BigDecimal.ZERO;

            // When no item entities exist, the bill keeps zero totals and ends up with an empty
            // item collection.
            if (sim_original_bill_items.length > 0) {
                for (int i = 0; i < items.size(); i++) {
                    ++seqIncrement;

                    ExtendedDataEntity itemConstruct = sim_original_bill_items[itemEntitySeq];
                    ++itemEntitySeq;

                    DynamicObject tgtEntryRow = itemConstruct.getDataEntity();

                    // 处理物料和商品名称的关系
                    setNameAndSpbm(handler, dataEntity, tgtEntryRow);

                    String taxRate = tgtEntryRow.getString("taxrate");
                    // The stored rate is a percentage string. Example: "13" becomes 0.13000 at
                    // scale 5 and is then passed through execTaxRate; a null or non-numeric rate
                    // makes the BigDecimal constructor throw.
                    BigDecimal rateValue = handler.execTaxRate(new BigDecimal(taxRate).divide(new BigDecimal("100"), 5, RoundingMode.HALF_UP).toPlainString());
                    tgtEntryRow.set("taxrate", rateValue.toPlainString());

                    // 折扣处理
                    String discountMode = tgtEntryRow.getString("discountmode");
                    DynamicObject fromCurrency = dataEntity.getDynamicObject("fromcurr");
                    String quotation = (String) entity.getValue("quotation");
                    // 本位币折扣，后续处理业务币折扣
                    BigDecimal discountAmtWithTax;
                    // For a foreign currency, the discount including tax is converted from
                    // fromdiscountamount with the quote mode and exchange rate; for the base
                    // currency, discountamount is used directly.
                    if (isFrom) {
                        BigDecimal exrate = (BigDecimal) entity.getValue("exrate");
                        discountAmtWithTax = handler.calToAmount(quotation, exrate, tgtEntryRow.getBigDecimal("fromdiscountamount"), fromCurrency);
                    } else {
                        discountAmtWithTax = tgtEntryRow.getBigDecimal("discountamount"); // 人民币本位币相等
                    }

                    // Decides whether the remaining valid amount below is taken from taxamount or
                    // amount, and is passed to both row builders.
                    boolean hsbzFlag = "1".equals(dataEntity.getString("hsbz"));
                    // Set before any split, so the original row keeps this number and the discount
                    // row created below takes the next one.
                    tgtEntryRow.set("seq", seqIncrement);

                    if ((recAmount.compareTo(BigDecimal.ZERO) >= 0)
                        && (!StringUtils.isBlank(discountMode) && (BigDecimal.ZERO.compareTo(discountAmtWithTax) != 0))) {
                        BigDecimal unitPrice = tgtEntryRow.getBigDecimal("unitprice");
                        BigDecimal num = tgtEntryRow.getBigDecimal("num");

                        // 赠品行
                        boolean isPresent = GIFT.equals(discountMode);
                        BigDecimal itemRmbDiscountAmount = tgtEntryRow.getBigDecimal("discountamount");
                        BigDecimal itemTaxAmount = tgtEntryRow.getBigDecimal("taxamount");
                        // Example: taxamount 113 and discountamount 113 leave a difference of 0,
                        // so the whole line counts as discounted and takes the gift path.
                        boolean isAllDiscount = BigDecimal.ZERO.compareTo(itemTaxAmount.subtract(itemRmbDiscountAmount)) == 0;
                        if (isPresent || isAllDiscount) {
                            // 全额折扣和赠品下推赠品行
                            handler.dealPresentItem(handler, isFrom, entity, itemsNews, seqIncrement, tgtEntryRow, fromCurrency, quotation, hsbzFlag,
                                unitPrice, num, rateValue);
                        } else {
                            // 非全额折扣且非赠品需下推两行（原行数据不带折扣）
                            tgtEntryRow.set("discountamount", null);
                            tgtEntryRow.set("discountrate", null);
                            itemsNews.add(tgtEntryRow);
                            seqIncrement++;
                            // Example: a discount of 11.30 at rate 0.13 gives 11.30 / 1.13 = 10.00
                            // as the amount, and 11.30 − 10.00 = 1.30 as the tax.
                            BigDecimal discountAmount =
                                discountAmtWithTax.divide(BigDecimal.ONE.add(rateValue), IMC_AMT_PRECISION, RoundingMode.HALF_UP);
                            BigDecimal discountTax = discountAmtWithTax.subtract(discountAmount);
                            DynamicObject newRow =
                                handler.createNewRow(seqIncrement, tgtEntryRow, discountAmtWithTax, discountAmount, discountTax, itemsNews, hsbzFlag);
                            // Both the discount row and the original row count toward the bill
                            // totals.
                            totalTax = totalTax.add(newRow.getBigDecimal("tax"));
                            totalTax = totalTax.add(tgtEntryRow.getBigDecimal("tax"));
                            invoiceAmount = invoiceAmount.add(newRow.getBigDecimal("amount"));
                            invoiceAmount = invoiceAmount.add(tgtEntryRow.getBigDecimal("amount"));
                            // 币别金额
                            if (isFrom) {
                                handler.dealItemFromInfo(newRow, rateValue, tgtEntryRow, fromCurrency);
                            }
                            totalFromAmount = totalFromAmount.add(newRow.getBigDecimal("fromamount"));
                            totalFromTax = totalFromTax.add(newRow.getBigDecimal("fromtax"));
                            totalFromAmount = totalFromAmount.add(tgtEntryRow.getBigDecimal("fromamount"));
                            totalFromTax = totalFromTax.add(tgtEntryRow.getBigDecimal("fromtax"));
                        }
                    } else {
                        itemsNews.add(tgtEntryRow);
                        invoiceAmount = invoiceAmount.add(tgtEntryRow.getBigDecimal("amount"));
                        totalTax = totalTax.add(tgtEntryRow.getBigDecimal("tax"));
                        totalFromAmount = totalFromAmount.add(tgtEntryRow.getBigDecimal("fromamount"));
                        totalFromTax = totalFromTax.add(tgtEntryRow.getBigDecimal("fromtax"));
                    }
                    // 开票的剩余金额
                    if (hsbzFlag) {
                        // Remaining amounts start equal to the row's final values after any split,
                        // so later invoicing can draw them down from full.
                        tgtEntryRow.set("remainvalidamount", tgtEntryRow.get("taxamount"));
                    } else {
                        tgtEntryRow.set("remainvalidamount", tgtEntryRow.get("amount"));
                    }
                    tgtEntryRow.set("orifromtaxamount", tgtEntryRow.getBigDecimal("fromtaxamount"));
                    tgtEntryRow.set("oritaxamount", tgtEntryRow.getBigDecimal("taxamount"));
                    tgtEntryRow.set("remainvalidnum", tgtEntryRow.get("num"));
                    tgtEntryRow.set("remainvalidtax", tgtEntryRow.get("tax"));

                    // 转换过来后重置 总计项折扣额=0 ，折扣均体现在行级金额上
                    tgtEntryRow.set("discountamount", 0);
                    tgtEntryRow.set("fromdiscountamount", 0);
                }
            }
            // The header base-currency amount and tax come only from the totals summed in this
            // loop.
            handler.setCurrencyAndAmount(entity, invoiceAmount, totalTax);

            entity.setValue("foreigninvoiceamount", totalFromAmount);
            entity.setValue("foreigntax", totalFromTax);
            // Example: foreign amount 100 plus foreign tax 13 gives a foreign total of 113.
            entity.setValue("foreigntotalamount", totalFromAmount.add(totalFromTax));

            // Replaces the item collection with the rebuilt list, so only rows added to itemsNews
            // remain on the bill.
            dataEntity.set("sim_original_bill_item", itemsNews);

            entitys.add(dataEntity);
        }
        handler.clear();
        Date date2 = new Date();
        LOGGER.info(
            String.format("ArBill2OriginalBillPluginTimeLog:business[%s],time:[%s]", "dealItem", timeDifferenceSecond(date1, date2)));

        setOriginalBillValueByInvoke(entitys, handler);

        Date date3 = new Date();
        LOGGER.info(String.format("ArBill2OriginalBillPluginTimeLog:business[%s],time:[%s]", "matchInterface",
            timeDifferenceSecond(date2, date3)));
    }

    /**
     * Picks the goods name and code (spbm) for one row from its material and its expense item, and
     * writes them back onto the row.
     */
    private void setNameAndSpbm(ArBill2OriginalBillCommonUtil handler, DynamicObject dataEntity, DynamicObject tgtEntryRow) {
        String expenseItemName = null;
        String materialName = null;
        String materialNumber = null;
        String expenseNumber = null;

        DynamicObject itemMaterial = tgtEntryRow.getDynamicObject("materielfield");
        if (null != itemMaterial) {
            materialName = itemMaterial.getString("name");
            materialNumber = itemMaterial.getString("number");
        }
        DynamicObject itemExpense = tgtEntryRow.getDynamicObject("expenseitem");
        if (null != itemExpense) {
            expenseItemName = itemExpense.getString("name");
            expenseNumber = itemExpense.getString("number");
        }
        String name;
        // When both names are present, the util decides which one wins, and the other field is
        // cleared because the target row holds only one of them.
        if (StringUtils.isNotBlank(materialName) && StringUtils.isNotBlank(expenseItemName)) {
            boolean isChooseMaterial = handler.bothItemExistChooseMaterial(dataEntity);
            name = isChooseMaterial ? materialName : expenseItemName;

            // 原始单据上，物料，费用项目是单选字段，所以清理掉另一项
            if (isChooseMaterial) {
                tgtEntryRow.set("expenseitem", null);
                tgtEntryRow.set("spbm", materialNumber);
            } else {
                tgtEntryRow.set("materielfield", null);
                tgtEntryRow.set("spbm", expenseNumber);
            }
        } else {
            // With only one name, that name is used. When both objects exist, the expense item's
            // number is written last and so is the one kept as spbm.
            name = StringUtils.isBlank(materialName) ? expenseItemName : materialName;
            if (null != itemMaterial) {
                tgtEntryRow.set("spbm", itemMaterial.getString("number"));
            }
            if (null != itemExpense) {
                tgtEntryRow.set("spbm", itemExpense.getString("number"));
            }
        }
        // origoodsname is always overwritten, while goodsname changes only when it is blank, so a
        // value already mapped there is kept.
        tgtEntryRow.set("origoodsname", name);
        if (StringUtils.isBlank(tgtEntryRow.getString("goodsname"))) {
            tgtEntryRow.set("goodsname", name);
        }
    }

    /**
     * 每500张单据分批调用原始单据赋值服务
     */
    public void setOriginalBillValueByInvoke(List<DynamicObject> entitys, ArBill2OriginalBillCommonUtil handler) {
        // The same list is cleared and refilled after each call. Example: 1203 bills produce calls
        // of 500, 500 and 203.
        ArrayList<DynamicObject> partList = new ArrayList<>(1000);
        for (int i = 0; i < entitys.size(); i++) {
            DynamicObject bill = entitys.get(i);
            partList.add(bill);
            if (partList.size() == 500) {
                handler.setOriginalBillValueByInvoke(partList);
                partList.clear();
            }
        }

        if (partList.size() > 0) {
            handler.setOriginalBillValueByInvoke(partList);
        }
    }

    /**
     * Returns a new util on every call, so no state carries over between conversions.
     */
    public ArBill2OriginalBillCommonUtil getArBill2OriginalBillUtil() {
        return new ArBill2OriginalBillCommonUtil();
    }

    // 参数不存在或非数字时默认1000
    private int queryBatchBillLimit() {
        QFilter filter = new QFilter("config_key", "=", "ArBillPushLimit");
        DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration",
            "config_type,config_key,config_value", new QFilter[] {filter});
        if (collection.length == 0) {
            return 1000;
        }

        try {
            String limit = collection[0].getString("config_value");
            return Integer.parseInt(limit);
        } catch (Exception e) {
            return 1000;
        }
    }

    public static int timeDifferenceSecond(Date date1, Date date2) {
        // Integer division truncates toward zero. Example: 1999 ms gives 1.
        return (int) ((date2.getTime() - date1.getTime()) / 1000);
    }

}
