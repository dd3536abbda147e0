/*
 * Runs one push of receivable bills through ArBill2OriginalBillPlugin, driven by a JSON file. main
 * turns the file's tables, selected rows and target bills into DynamicObject trees with toValue,
 * and stores the tables in the static DB so that lookups made during the push find them. It then
 * calls initialize, beforeBuildRowCondition, afterBuildQueryParemeter and afterConvert, in that
 * order. A KDBizException from the row check ends the run with status 1. Otherwise it prints each
 * bill, which afterConvert fills in place, and one line per call recorded in
 * DispatchServiceHelper.CALLS.
 */
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map.Entry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ar.formplugin.botp.cv.ArBill2OriginalBillPlugin;

/**
 * Does the host platform's part for one push of finance receivable bills to original bills, read
 * from the JSON file given as the argument, and prints the converted bills and the service calls.
 */
public class PushExample {

    public static void main(String[] args) throws IOException {
        JsonObject input;
        try (Reader reader = new FileReader(args[0])) {
            input = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (Entry<String, JsonElement> table : input.getAsJsonObject("tables").entrySet()) {
            // Each key under tables names an entity, and its array of rows is appended to whatever
            // DB already holds for it; a value that is not an array fails the cast.
            DB.rows(table.getKey()).addAll((DynamicObjectCollection) toValue(table.getValue()));
        }
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) toValue(input.get("selected"))) {
            // Only id and billno of each selected row are used; a whole-number id arrives as a
            // Long.
            selectedRows.add(new ListSelectedRow(row.get("id"), row.getString("billno")));
        }
        DynamicObjectCollection bills = (DynamicObjectCollection) toValue(input.get("bills"));

        ArBill2OriginalBillPlugin plugin = new ArBill2OriginalBillPlugin();
        plugin.initialize("ar_finarbill", "sim_original_bill");
        try {
            plugin.beforeBuildRowCondition(new BeforeBuildRowConditionEventArgs(selectedRows));
        } catch (KDBizException e) {
            // A refusal prints its message and stops before conversion, so no bills or calls are
            // printed.
            System.out.println("push refused: " + e.getMessage());
            System.exit(1);
        }
        plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs());
        // ArBill2OriginalBillCommonUtil.fillSourceMap reads the id entry of such a map to take
        // each source id from a bill's ConvertSource rows.
        plugin.afterConvert(new AfterConvertEventArgs(new ExtendedDataEntitySet("sim_original_bill", bills),
            Collections.singletonMap("id", new DynamicProperty("id"))));

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        for (DynamicObject bill : bills) {
            System.out.println(gson.toJson(bill));
        }
        for (DispatchServiceHelper.Call call : DispatchServiceHelper.CALLS) {
            // params[0] is the list of bills handed to the value service in that call.
            System.out.println(call.service + "." + call.method + ": " + ((List<?>) call.params[0]).size() + " bills");
        }
    }

    /**
     * Objects become DynamicObject, arrays DynamicObjectCollection, whole numbers Long and other
     * numbers BigDecimal.
     */
    private static Object toValue(JsonElement json) {
        if (json.isJsonObject()) {
            DynamicObject object = new DynamicObject();
            json.getAsJsonObject().entrySet().forEach(field -> object.set(field.getKey(), toValue(field.getValue())));
            return object;
        }
        if (json.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            // Array elements are cast to DynamicObject, so an array of numbers or strings throws
            // ClassCastException.
            json.getAsJsonArray().forEach(row -> rows.add((DynamicObject) toValue(row)));
            return rows;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive value = json.getAsJsonPrimitive();
        // Strings and booleans both come back as strings; for example, true becomes "true".
        if (!value.isNumber()) {
            return value.getAsString();
        }
        BigDecimal number = value.getAsBigDecimal();
        // The scale picks the type: 13 and 1E+3 become the Longs 13 and 1000, while 1.30 stays a
        // BigDecimal with its two places. A whole number beyond the long range throws
        // ArithmeticException.
        return number.scale() <= 0 ? (Object) number.longValueExact() : number;
    }
}
