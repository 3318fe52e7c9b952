/*
 * Lists card brands, each tied to its own single-bit long value from bit 0 through bit 35. Several
 * brands can therefore be OR-ed into one long mask and tested back with AND.
 */
package com.rensalio.jctep.transaction.sale;

public enum CardBrandIdentifier {
    BANCONTACT_MISTERCASH(0x1l),
    BANCONTACT(0x2l),
    MAESTRO(0x4l),
    MASTERCARD(0x8l),
    VISA(0x10l),
    VISA_ELECTRON(0x20l),
    VPAY(0x40l),
    AMEX(0x80l),
    WL_COMPANYCARDS(0x100l),
    WL_COMPANYCARDS_INTERNATIONAL(0x200l),
    CARTES_BANCAIRES(0x400l),
    DINERS_DISCOVER(0x800l),
    JCB(0x1000l),
    UNIONPAY(0x2000l),
    MONIZZE(0x4000l),
    CMFC(0x8000l),
    BASICCARD(0x10000l),
    BUYWAY(0x20000l),
    PASS(0x40000l),
    SODEXOCARD(0x80000l),
    EDENRED(0x100000l),
    CCVCARD(0x200000l),
    TRAVELCARD(0x400000l),
    COMPANYCARDS(0x800000l),
    WORLDLINE_WL(0x1000000l),
    EQUENS_WL(0x2000000l),
    YOURGIFT(0x4000000l),
    GIFTCARD(0x8000000l),
    KADOZ(0x10000000l),
    RES(0x20000000l),
    GOODPAY(0x40000000l),
    /**
     * Bit 31 would be negative as an int, and the values after it need more than 32 bits, so the
     * type must stay long.
     */
    PAYCONIQ(0x80000000l),
    ALIPAY(0x100000000l),
    WECHATPAY(0x200000000l),
    VISA_DEBIT(0x400000000l),
    DEBIT_MASTERCARD(0x800000000l);

    private final long value;

    private CardBrandIdentifier(long value) {
        this.value = value;
    }

    public long getValue() { return value; }
}
