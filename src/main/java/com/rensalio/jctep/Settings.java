/*
 * Holds the mutable configuration values as a plain bean, with no validation of any value. A chain
 * of telescoping constructors fills in the trailing parameters and ends in the 13-argument
 * constructor, which assigns every field. Two values are boxed Integers that may be null, and the
 * getters and setters read or write each field directly.
 */
package com.rensalio.jctep;

/**
 * The class is final, so protected fields behave like package-private ones and can be read and
 * written directly by any class in this package.
 */
public final class Settings {

    /**
     * Stored exactly as passed, and zero or negative values are not rejected.
     */
    protected int cardRecognitionTimeout;

    protected int cardInfoTrailingRequestTimeout;

    protected boolean certificationModeEnabled;

    /**
     * Neither the path nor the name is checked for null or emptiness, even when certification mode
     * is enabled.
     */
    protected String certificationFilePath;

    protected String certificationFileName;

    /**
     * No format or length check is made, so any string, including null, is kept.
     */
    protected String currencyCode;

    /**
     * Boxed and may be null; unboxing the getter's result into an int then throws
     * NullPointerException.
     */
    protected Integer deliveryTimeout;

    /**
     * Set to 2 when the seven-argument constructor is used.
     */
    protected int displayResultTimeout;

    /**
     * Set to null by every constructor that takes fewer than nine arguments.
     */
    protected Integer serialHeartBeatInterval;

    /**
     * Set to 1500 by every constructor that takes fewer than ten arguments.
     */
    protected int connectionAdviceTimeout;

    /**
     * Set to false, with an empty path and name, by every constructor that takes fewer than
     * thirteen arguments.
     */
    protected boolean traceLoggingEnabled;

    protected String traceLoggingFilePath;

    protected String traceLoggingFileName;

    /**
     * Supplies displayResultTimeout 2. The chain then adds a null heartbeat interval, a connection
     * advice timeout of 1500, and disabled trace logging with empty path and name.
     */
    public Settings(int cardRecognitionTimeout, int cardInfoTrailingRequestTimeout, boolean certificationModeEnabled, String certificationFilePath, String certificationFileName, String currencyCode, Integer deliveryTimeout) {
        this(cardRecognitionTimeout, cardInfoTrailingRequestTimeout, certificationModeEnabled,
                certificationFilePath, certificationFileName, currencyCode, deliveryTimeout, 2);
    }

    /**
     * Adds only the null serialHeartBeatInterval and passes everything else through unchanged.
     */
    public Settings(int cardRecognitionTimeout, int cardInfoTrailingRequestTimeout, boolean certificationModeEnabled, String certificationFilePath, String certificationFileName, String currencyCode, Integer deliveryTimeout, int displayResultTimeout) {
        this(cardRecognitionTimeout, cardInfoTrailingRequestTimeout, certificationModeEnabled,
                certificationFilePath, certificationFileName, currencyCode, deliveryTimeout,
                displayResultTimeout, null);
    }

    /**
     * Adds only the default connection advice timeout of 1500.
     */
    public Settings(int cardRecognitionTimeout, int cardInfoTrailingRequestTimeout, boolean certificationModeEnabled, String certificationFilePath, String certificationFileName, String currencyCode, Integer deliveryTimeout, int displayResultTimeout, Integer serialHeartBeatInterval) {
        this(cardRecognitionTimeout, cardInfoTrailingRequestTimeout, certificationModeEnabled,
                certificationFilePath, certificationFileName, currencyCode, deliveryTimeout,
                displayResultTimeout, serialHeartBeatInterval, 1500);
    }

    /**
     * Adds only trace logging disabled, with empty strings rather than null for its path and name.
     */
    public Settings(int cardRecognitionTimeout, int cardInfoTrailingRequestTimeout, boolean certificationModeEnabled, String certificationFilePath, String certificationFileName, String currencyCode, Integer deliveryTimeout, int displayResultTimeout, Integer serialHeartBeatInterval, int connectionAdviceTimeout) {
        this(cardRecognitionTimeout, cardInfoTrailingRequestTimeout, certificationModeEnabled,
                certificationFilePath, certificationFileName, currencyCode, deliveryTimeout,
                displayResultTimeout, serialHeartBeatInterval, connectionAdviceTimeout, false,
                "", "");
    }

    /**
     * The only constructor that assigns fields; every other constructor reaches it through
     * this(...) calls.
     */
    public Settings(int cardRecognitionTimeout, int cardInfoTrailingRequestTimeout, boolean certificationModeEnabled, String certificationFilePath, String certificationFileName, String currencyCode, Integer deliveryTimeout, int displayResultTimeout, Integer serialHeartBeatInterval, int connectionAdviceTimeout, boolean traceLoggingEnabled, String traceLoggingFilePath, String traceLoggingFileName) {
        this.cardRecognitionTimeout = cardRecognitionTimeout;
        this.cardInfoTrailingRequestTimeout = cardInfoTrailingRequestTimeout;
        this.certificationModeEnabled = certificationModeEnabled;
        this.certificationFilePath = certificationFilePath;
        this.certificationFileName = certificationFileName;
        this.currencyCode = currencyCode;
        this.deliveryTimeout = deliveryTimeout;
        this.displayResultTimeout = displayResultTimeout;
        this.serialHeartBeatInterval = serialHeartBeatInterval;
        this.connectionAdviceTimeout = connectionAdviceTimeout;
        this.traceLoggingEnabled = traceLoggingEnabled;
        this.traceLoggingFilePath = traceLoggingFilePath;
        this.traceLoggingFileName = traceLoggingFileName;
    }

    /**
     * Returns 1500 unless the ten- or thirteen-argument constructor or the setter supplied another
     * value.
     */
    public int getConnectionAdviceTimeout() {
        return connectionAdviceTimeout;
    }

    public void setConnectionAdviceTimeout(int connectionAdviceTimeout) {
        this.connectionAdviceTimeout = connectionAdviceTimeout;
    }

    /**
     * Gets the value of the cardRecognitionTimeout property.
     */
    public int getCardRecognitionTimeout() {
        return cardRecognitionTimeout;
    }

    /**
     * Sets the value of the cardRecognitionTimeout property.
     */
    public void setCardRecognitionTimeout(int cardRecognitionTimeout) {
        this.cardRecognitionTimeout = cardRecognitionTimeout;
    }

    /**
     * Gets the value of the cardInfoTrailingRequestTimeout property.
     */
    public int getCardInfoTrailingRequestTimeout() {
        return cardInfoTrailingRequestTimeout;
    }

    /**
     * Sets the value of the cardInfoTrailingRequestTimeout property.
     */
    public void setCardInfoTrailingRequestTimeout(int cardInfoTrailingRequestTimeout) {
        this.cardInfoTrailingRequestTimeout = cardInfoTrailingRequestTimeout;
    }

    /**
     * Gets the value of the certificationModeEnabled property.
     */
    public boolean isCertificationModeEnabled() {
        return certificationModeEnabled;
    }

    /**
     * Sets the value of the certificationModeEnabled property.
     */
    public void setCertificationModeEnabled(boolean certificationModeEnabled) {
        this.certificationModeEnabled = certificationModeEnabled;
    }

    /**
     * Gets the value of the certificationFilePath property.
     */
    public String getCertificationFilePath() {
        return certificationFilePath;
    }

    /**
     * Sets the value of the certificationFilePath property.
     */
    public void setCertificationFilePath(String certificationFilePath) {
        this.certificationFilePath = certificationFilePath;
    }

    /**
     * Gets the value of the certificationFileName property.
     */
    public String getCertificationFileName() {
        return certificationFileName;
    }

    /**
     * Sets the value of the certificationFileName property.
     */
    public void setCertificationFileName(String certificationFileName) {
        this.certificationFileName = certificationFileName;
    }

    /**
     * Gets the value of the currencyCode property.
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Sets the value of the currencyCode property.
     */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Gets the value of the deliveryTimeout property.
     */
    public Integer getDeliveryTimeout() {
        return deliveryTimeout;
    }

    /**
     * Sets the value of the deliveryTimeout property.
     */
    public void setDeliveryTimeout(Integer deliveryTimeout) {
        this.deliveryTimeout = deliveryTimeout;
    }

    /**
     * Gets the value of the displayResultTimeout property.
     */
    public int getDisplayResultTimeout() {
        return displayResultTimeout;
    }

    /**
     * Sets the value of the displayResultTimeout property.
     */
    public void setDisplayResultTimeout(int displayResultTimeout) {
        this.displayResultTimeout = displayResultTimeout;
    }

    /**
     * Gets the value of the serialHeartBeatInterval property.
     */
    public Integer getSerialHeartBeatInterval() {
        // Returns null for objects built with fewer than nine constructor arguments, unless the
        // setter has changed it since.
        return serialHeartBeatInterval;
    }

    /**
     * Sets the value of the serialHeartBeatInterval property.
     */
    public void setSerialHeartBeatInterval(Integer serialHeartBeatInterval) {
        this.serialHeartBeatInterval = serialHeartBeatInterval;
    }

    /**
     * Enabling this through the setter does not require the trace path or name to be set; after
     * the shorter constructors both are empty strings.
     */
    public boolean isTraceLoggingEnabled() {
        return traceLoggingEnabled;
    }

    public void setTraceLoggingEnabled(boolean traceLoggingEnabled) {
        this.traceLoggingEnabled = traceLoggingEnabled;
    }

    public String getTraceLoggingFilePath() {
        return traceLoggingFilePath;
    }

    public void setTraceLoggingFilePath(String traceLoggingFilePath) {
        this.traceLoggingFilePath = traceLoggingFilePath;
    }

    public String getTraceLoggingFileName() {
        return traceLoggingFileName;
    }

    public void setTraceLoggingFileName(String traceLoggingFileName) {
        this.traceLoggingFileName = traceLoggingFileName;
    }

    @Override
    public String toString() {
        // Lists connectionAdviceTimeout third, not in constructor order, and prints null values as
        // the text null. With the seven-argument constructor the output contains
        // serialHeartBeatInterval=null, traceLoggingEnabled=false, and traceLoggingFilePath=
        // followed directly by a comma.
        return "Settings{" +
                "cardRecognitionTimeout=" + cardRecognitionTimeout +
                ",cardInfoTrailingRequestTimeout=" + cardInfoTrailingRequestTimeout +
                ",connectionAdviceTimeout=" + connectionAdviceTimeout +
                ",certificationModeEnabled=" + certificationModeEnabled +
                ",certificationFilePath=" + certificationFilePath +
                ",certificationFileName=" + certificationFileName +
                ",currencyCode=" + currencyCode +
                ",deliveryTimeout=" + deliveryTimeout +
                ",displayResultTimeout=" + displayResultTimeout +
                ",serialHeartBeatInterval=" + serialHeartBeatInterval +
                ",traceLoggingEnabled=" + traceLoggingEnabled +
                ",traceLoggingFilePath=" + traceLoggingFilePath +
                ",traceLoggingFileName=" + traceLoggingFileName +
                "}";
    }
}
