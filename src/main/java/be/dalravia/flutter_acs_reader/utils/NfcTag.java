package be.dalravia.flutter_acs_reader.utils;

public final class NfcTag {
    /** Action of the intent handed to the tag receiver when a card is presented. */
    public static final String ACTION_TAG_DISCOVERED = "be.dalravia.flutter_acs_reader.TAG_DISCOVERED";

    private NfcTag() {}
}
