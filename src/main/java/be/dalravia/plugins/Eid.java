/*
 * Bridges Flutter method calls to a ZsBleIdLib card-reader session and sends the card data back as
 * JSON through an event sink. handleMethod sends each call, by its name, to a private method.
 * initSDK must run first, because most other methods use the library instance it creates without a
 * null check. The reader and card listeners that initSDK registers keep two "OK"/"NOK" text flags
 * up to date, and readEid checks those flags before it powers the card and reads the identity and
 * address. Read results and errors go to the EventSink given by setEvents, while the method call
 * itself returns only "OK".
 */
package be.dalravia.plugins;

import android.content.Context;
import android.util.Log;

import be.ralrilix.zsbleidlib.ZsBleIdLib;
import be.ralrilix.zsbleidlib.beid.Address;
import be.ralrilix.zsbleidlib.beid.Identity;
import be.ralrilix.zsbleidlib.domain.ReturnCode;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

public class Eid {
    /**
     * Kept from the first getInstance call and passed to every new ZsBleIdLib that initSDK
     * creates.
     */
    private Context context;
    /**
     * Holds "OK" or "NOK" and is null until the first initSDK, so readerConnected returns null
     * before then; cardIsInserted follows the same rule.
     */
    private String readerIsConnected;
    private String cardIsInserted;
    private EidData eidData;
    /**
     * readEid and the reader-disconnect listener call this sink directly, so setEvents must be
     * called before either of them runs.
     */
    private EventChannel.EventSink events;
    private static Eid singleton;
    private ZsBleIdLib zsBleIdLib;

    private Eid(Context context) {
        this.context = context;
    }

    /**
     * Only the context from the first call is stored; contexts passed in later calls are ignored.
     */
    public static Eid getInstance(Context context) {
        if (singleton == null) {
            singleton = new Eid(context);
        }
        return singleton;
    }

    public void setEvents(EventChannel.EventSink events) {
        this.events = events;
    }

    /**
     * A method name that matches no branch returns an empty string. initSDK and setPreferredReader
     * call toString on the arguments, so they need a non-null argument.
     */
    public Object handleMethod(MethodCall call) {
        String method = call.method;

        if ("initSDK".equals(method)) {
            return initSDK(call.arguments.toString());

        } else if ("setPreferredReader".equals(method)) {
            return setPreferredReader(call.arguments.toString());


        } else if ("isValidReader".equals(method)) {
            return isValidReader();

        } else if ("closeSDK".equals(method)) {
            return closeSDK();

        } else if ("startScanning".equals(method)) {
            return startScanning();

        } else if ("readEid".equals(method)) {
            return readEid();

        } else if ("closeReader".equals(method)) {
            return closeReader();

        } else if ("readerConnected".equals(method)) {
            return readerConnected();

        } else if ("cardInserted".equals(method)) {
            return cardInserted();
        } else {

            return "";
        }
    }

    private Object readerConnected() {
        return readerIsConnected;
    }

    private Object cardInserted() {
        return cardIsInserted;
    }

    /**
     * The flags are reset to NOK before the listeners are registered and scanning starts. This way
     * a connect or insert event that arrives during setup is not overwritten. The library's return
     * code comes back as text, but the rest of the setup runs whatever that code is. A library
     * from an earlier initSDK is closed first.
     */
    private Object initSDK(String preferredReader) {

        // Closing the old instance unregisters its listeners, so callbacks from the old session
        // can no longer change the flags.
        if (zsBleIdLib != null) {
            closeSDK();
        }
        zsBleIdLib = new ZsBleIdLib(context);
        Log.d("LLA", "LLA : initSDK: ");
        ReturnCode result = zsBleIdLib.initSDK();
        readerIsConnected = "NOK";
        cardIsInserted = "NOK";
        Log.d("LLA", "LLA : After initSDK ");

        zsBleIdLib.setPreferredReader(preferredReader);
        Log.d("LLA", "zsBleIdLib : " + zsBleIdLib.toString());
        zsBleIdLib.registerReaderEventListener(mReaderEventListener);
        zsBleIdLib.registerCardEventListener(mCardEventListener);
        // Scanning runs until onReaderConnected stops it.
        zsBleIdLib.startScanning();
        // Reports only the outcome of the library's initSDK call; the preferred-reader, listener
        // and scanning steps add nothing to the returned text.
        return result.toString();
    }

    /**
     * The return value is always "OK". The real outcome arrives through events: either success
     * with a JSON string, or error with code "exception" and a message such as
     * "readerNotConnected".
     */
    private Object readEid() {
        Object res = "OK";
        try {
            // The reader is checked before the card, so when neither is present the message is
            // "readerNotConnected".
            if (readerIsConnected == "NOK")
                throw new Exception("readerNotConnected");
            if (cardIsInserted == "NOK")
                throw new Exception("CardNotInserted");

            // Début de la lecture de la carte
            Identity identity = null;
            Address address = null;
            // A new EidData is built on every read, so data from an earlier read is never carried
            // over.
            eidData = EidData.create();

            Log.d("Easystore", "PowerOn");
            // If power-on fails, an error event is sent to the sink.
            if (zsBleIdLib.powerOnCard() != ReturnCode.OK) {
                Log.d("Easystore", "PowerOn NOK");
                throw new Exception("PowerOn NOK");
            } else {
                Log.d("Easystore", "PowerOn OK");
                Log.d("Easystore", "reading id");
                identity = zsBleIdLib.getIdentity();
                Log.d("Easystore", "getIdentity - getLastError: " + zsBleIdLib.getLastError());
                Log.d("Easystore", "reading address");
                address = zsBleIdLib.getAddress();
                Log.d("Easystore", "getAddress - getLastError: " + zsBleIdLib.getLastError());


                // Both parts must be present; if either is null the read stops with an error event
                // and no partial JSON is sent.
                if (identity == null || address == null) {
                    Log.d("Easystore", "Identity, Address ");
                    eidData.setError("NOK");
                    throw new Exception("identity, address ");
                }

                eidData.setIdentity(identity);
                eidData.setAddress(address);
                eidData.setError("OK");


                // JSONObject.put with a null value leaves the key out, so identity fields that
                // were never set are missing from the JSON rather than appearing as null.
                JSONObject result = new JSONObject();


                // identité
                result.put("name", eidData.getIdentity().name);
                result.put("firstName", eidData.getIdentity().firstName);
                result.put("birthDate", eidData.getIdentity().birthDate);
                result.put("birthLocation", eidData.getIdentity().birthLocation);
                result.put("cardDeliveryMunicipality", eidData.getIdentity().cardDeliveryMunicipality);
                result.put("cardNumber", eidData.getIdentity().cardNumber);
                result.put("cardValidityDateBegin", eidData.getIdentity().cardValidityDateBegin);
                result.put("cardValidityDateEnd", eidData.getIdentity().cardValidityDateEnd);
                result.put("chipNumber", eidData.getIdentity().chipNumber);
                result.put("dateAndCountryOfProtection", eidData.getIdentity().dateAndCountryOfProtection);
                result.put("documentType", eidData.getIdentity().documentType);
                result.put("duplicata", eidData.getIdentity().duplicata);
                result.put("memberOfFamily", eidData.getIdentity().memberOfFamily);
                result.put("hashPhoto", eidData.getIdentity().hashPhoto);
                result.put("nationality", eidData.getIdentity().nationality);
                result.put("nationalNumber", eidData.getIdentity().nationalNumber);
                result.put("nobleCondition", eidData.getIdentity().nobleCondition);
                result.put("otherName", eidData.getIdentity().otherName);
                result.put("regionNumber", eidData.getIdentity().regionNumber);
                result.put("sex", eidData.getIdentity().sex);
                result.put("specialOrganisation", eidData.getIdentity().specialOrganisation);
                result.put("specialStatus", eidData.getIdentity().specialStatus);
                result.put("vatNumber1", eidData.getIdentity().vatNumber1);
                result.put("vatNumber2", eidData.getIdentity().vatNumber2);
                result.put("workPermitMention", eidData.getIdentity().workPermitMention);
                // adresse
                result.put("municipality", eidData.getAddress().municipality);
                result.put("streetAndNumber", eidData.getAddress().streetAndNumber);
                result.put("zip", eidData.getAddress().zip);

                // The whole record goes out as one string event, and the Dart side has to parse
                // it.
                String resultStr = result.toString();

                // on retourne le résultat au chanel d'évenements
                events.success(resultStr);
            }
        } catch (Exception e) {
            // The details hold the exception's toString, for example "java.lang.Exception: PowerOn
            // NOK".
            events.error("exception", e.getMessage(), e.toString());
        }

        // on renvoie toujours "OK" en retour de methodeCall
        return res;
    }

    /**
     * Passes the same listener instances that initSDK registered, so the library can match and
     * remove them.
     */
    private void unregisterEvents() {
        Log.d("LLA", "LLA :  unregisterEvents");
        zsBleIdLib.unregisterReaderEventListener(mReaderEventListener);
        zsBleIdLib.unregisterCardEventListener(mCardEventListener);
    }

    /**
     * Needs a prior initSDK, because zsBleIdLib is used without a null check.
     */
    private boolean isValidReader() {
        return zsBleIdLib.isValidReader();
    }

    private Object setPreferredReader(String preferredReader) {
        zsBleIdLib.setPreferredReader(preferredReader);
        return true;
    }

    /**
     * Closes the reader, removes the listeners, stops scanning and then closes the library. The
     * reference and both flags stay as they are, so a later initSDK closes this instance again
     * before it replaces it.
     */
    private Object closeSDK() {
        zsBleIdLib.closeReader();
        unregisterEvents();
        zsBleIdLib.stopScanning();
        ReturnCode result = zsBleIdLib.closeSDK();
        return result.toString();
    }

    private Object closeReader() {
        // Starts as NOK, so a call made before initSDK returns the text of ReturnCode.NOK instead
        // of failing.
        ReturnCode result = ReturnCode.NOK;
        if (zsBleIdLib != null) {
            result = zsBleIdLib.closeReader();
        }
        return result.toString();
    }

    /**
     * Needs a prior initSDK. Because onReaderConnected stops scanning, this call is how a new
     * search starts after a connection.
     */
    public Object startScanning() {
        zsBleIdLib.startScanning();
        return true;
    }

    private ZsBleIdLib.OnCardReaderEventListener mReaderEventListener = new ZsBleIdLib.OnCardReaderEventListener() {
        @Override
        public void onReaderConnected(String readerName) {
            Log.d("Easystore", " onReaderConnected: " + readerName);
            // Scanning stops as soon as one reader connects.
            zsBleIdLib.stopScanning();
            readerIsConnected = "OK";
        }


        @Override
        public void onReaderDisconnected(String readerName) {
            Log.d("Easystore", " onReaderDisconnected: " + readerName);
            // A disconnect clears the flag and also pushes an error event, while a card removal
            // only clears its flag.
            readerIsConnected = "NOK";
            events.error("exception", "readerNotConnected", "The reader is not connected");
        }
    };

    private ZsBleIdLib.OnCardEventListener mCardEventListener = new ZsBleIdLib.OnCardEventListener() {
        @Override
        public void onCardInserted() {
            Log.d("LLA", "LLA : onCardInserted");
            // Card events only update the flag; the sink gets no event, so callers have to poll
            // cardInserted.
            cardIsInserted = "OK";
        }

        @Override
        public void onCardRemoved() {
            cardIsInserted = "NOK";
            Log.d("LLA", "LLA : onCardRemoved");
        }
    };
}
