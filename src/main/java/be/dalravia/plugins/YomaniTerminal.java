package be.dalravia.plugins;

import android.os.Handler;
import android.os.Looper;

import com.rensalio.jctep.SaleSystemActionIdentifier;
import com.rensalio.jctep.Settings;
import com.rensalio.jctep.Terminal;
import com.rensalio.jctep.transaction.sale.CardBrandIdentifier;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Routes Flutter method calls to one Yomani payment terminal. Sale outcomes reach Flutter only
 * through the event sink, on the main looper.
 */
public class YomaniTerminal {
    private EventChannel.EventSink events;
    private static YomaniTerminal singleton;
    private Settings settings;
    private Terminal terminal;
    private long actionId;

    private YomaniTerminal() {
    }

    public static YomaniTerminal getInstance() {
        if (singleton == null) {
            singleton = new YomaniTerminal();
        }
        return singleton;
    }

    public void setEvents(EventChannel.EventSink events) {
        this.events = events;
    }

    /**
     * start must run before sale. An unknown method name throws UnsupportedOperationException,
     * which the channel answers with notImplemented.
     */
    public Object handleMethod(MethodCall call) {
        String method = call.method;

        if ("start".equals(method)) {
            return start(call);

        } else if ("sale".equals(method)) {
            return sale(((Number) call.argument("amount")).longValue());

        } else if ("cancel".equals(method)) {
            cancel();
            return "OK";

        } else {
            throw new UnsupportedOperationException(method);
        }
    }

    private Object start(MethodCall call) {
        settings = new Settings(call.<Integer>argument("cardRecognitionTimeout"),
                call.<Integer>argument("cardInfoTrailingRequestTimeout"),
                call.<Boolean>argument("certificationModeEnabled"),
                call.argument("certificationFilePath"), call.argument("certificationFileName"),
                call.argument("currencyCode"), call.argument("deliveryTimeout"));
        terminal = new Terminal(settings, saleListener);
        terminal.start();
        return "OK";
    }

    /**
     * Answers the hex text of the sale's action identifier, counting up from 1; a sale the
     * terminal refuses takes no identifier. The outcome comes as an event.
     */
    private Object sale(long amount) {
        if (terminal == null)
            throw new IllegalStateException("terminalNotStarted");
        SaleSystemActionIdentifier id = new SaleSystemActionIdentifier(actionId + 1);
        terminal.startSale(id, amount);
        actionId++;
        return id.toString();
    }

    /**
     * Cancels the running sale, if any; its error event follows.
     */
    public void cancel() {
        if (terminal != null) {
            terminal.cancel();
        }
    }

    private void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    private Terminal.SaleListener saleListener = new Terminal.SaleListener() {
        @Override
        public void onSaleCompleted(SaleSystemActionIdentifier id, long amount, long cardBrand) {
            String brand = null;
            for (CardBrandIdentifier b : CardBrandIdentifier.values()) {
                if (b.getValue() == cardBrand) brand = b.name();
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("actionId", id.toString());
            result.put("amount", amount);
            result.put("currencyCode", settings.getCurrencyCode());
            result.put("cardBrand", brand);
            String resultStr = new JSONObject(result).toString();
            post(() -> events.success(resultStr));
        }

        @Override
        public void onSaleFailed(SaleSystemActionIdentifier id, String reason) {
            post(() -> events.error("exception", reason, id.toString()));
        }
    };
}
