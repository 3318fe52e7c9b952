/*
 * Exercises the eID plugin and its card-reader library against a simulated Bluetooth reader driven
 * by Host. It covers choosing a reader by signal strength or preference, reading identity and
 * address to the event stream, and the library's own power-on, file reading, PIN checks and
 * signing. setUp clears the plugin singleton and any card, and listens on the stream channel. Each
 * test therefore sees only its own events through dart.linesStarting.
 */
package be.dalravia.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.dalravia.easystore.Dart;
import be.dalravia.easystore.Host;
import be.ralrilix.zsbleidlib.ZsBleIdLib;
import be.ralrilix.zsbleidlib.beid.Address;
import be.ralrilix.zsbleidlib.beid.BeID;
import be.ralrilix.zsbleidlib.beid.HashAlgo;
import be.ralrilix.zsbleidlib.beid.Identity;
import be.ralrilix.zsbleidlib.beid.KeyType;
import be.ralrilix.zsbleidlib.domain.ReturnCode;
import be.ralrilix.zsbleidlib.feitian.FtReader;
import be.ralrilix.zsbleidlib.reader.CardStatus;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EidTest {
  /**
   * Method channel for requests; replies come back as logged lines.
   */
  private static final String CH = "be.dalravia.plugins/eid";
  /**
   * Event channel on which read results and errors arrive.
   */
  private static final String ST = "be.dalravia.plugins/eidstream";
  private static final HexFormat HEX = HexFormat.of();
  private Dart dart;
  private Host host;

  @Before
  public void setUp() throws Exception {
    // Eid keeps a private static singleton; resetting it by reflection stops reader and SDK state
    // from one test reaching the next.
    Field singleton = Eid.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    singleton.set(null, null);
    // Clears any simulated card left by an earlier test.
    FtReader.removeCard();
    dart = new Dart();
    host = new Host(dart);
    dart.listen(ST);
  }

  /**
   * Drops the "reply <channel> <method>: " prefix, so assertions compare only the JSON payload.
   */
  private String call(String method, Object arguments) {
    String line = dart.call(CH, method, arguments);
    return line.substring(line.indexOf(": ") + 2);
  }

  /**
   * Announces a reader with the given signal strength, then waits 300 ms for the scan to act on
   * it.
   */
  private void ble(String name, int rssi) {
    host.ble(name, rssi);
    Dart.idle(300);
  }

  /**
   * Builds one record as hex: the tag and the length as one byte each, then the value bytes, so
   * tlv(1, "12") is "0102" + "3132". Values must be ASCII and under 128 characters, because longer
   * lengths take the two-byte form checked in parsesTlvWithLongLengthsAndStopsAtTruncatedRecord.
   */
  private static String tlv(int tag, String value) {
    return String.format("%02x%02x", tag, value.length()) + HEX.formatHex(value.getBytes());
  }

  @Test
  public void choosesNearReaderOrPreferredOne() {
    assertEquals("\"OK\"", call("initSDK", ""));
    // A reader at -70 is not taken, while the next one at -50 is.
    ble("FT_SIPIRO2", -70);
    assertEquals("\"NOK\"", call("readerConnected", null));
    ble("FT_SIPIRO1", -50);
    assertEquals("\"OK\"", call("readerConnected", null));
    call("closeReader", null);
    call("startScanning", null);
    // Once a preferred reader is set, a stronger other reader at -40 is ignored, and the preferred
    // one is taken even at -90.
    assertEquals("true", call("setPreferredReader", "FT_SIPIRO2"));
    ble("FT_SIPIRO1", -40);
    assertEquals("\"NOK\"", call("readerConnected", null));
    ble("FT_SIPIRO2", -90);
    assertEquals("\"OK\"", call("readerConnected", null));
  }

  @Test
  public void readsCardToStream() throws Exception {
    call("initSDK", "");
    // This read happens before any reader is connected, so the first stream event is the
    // readerNotConnected error.
    call("readEid", null);
    ble("FT_SIPIRO1", -50);
    StringBuilder id = new StringBuilder(tlv(1, "591234567890") + tlv(7, "Peeters") + tlv(8, "An Marie"));
    // Filler records for tags 9 to 24, so the identity file holds every record up to the region
    // tag 25.
    for (int tag = 9; tag < 25; tag++) {
      id.append(tlv(tag, "value of tag " + tag));
    }
    id.append(tlv(25, "R2"));
    // Identity records go in the first file and address records in the second, as the field checks
    // below show.
    host.eidCard("4031=" + id, "4033=" + tlv(1, "Grote Markt 1") + tlv(2, "1000") + tlv(3, "Brussel"));
    Dart.idle(100);
    assertEquals("\"OK\"", call("cardInserted", null));
    assertEquals("\"OK\"", call("readEid", null));
    host.eidRemove();
    Dart.idle(100);
    assertEquals("\"NOK\"", call("cardInserted", null));
    call("readEid", null);
    List<String> events = dart.linesStarting("event");
    assertEquals("event-error " + ST + ": exception readerNotConnected", events.get(0));
    // Skips "event ", the channel name and ": ", which is 8 characters beyond the channel name.
    // The payload is a JSON string whose content is itself JSON, hence the two parses.
    Map<?, ?> eid = (Map<?, ?>) Dart.parse((String) Dart.parse(events.get(1).substring(ST.length() + 8)));
    assertEquals("Peeters", eid.get("name"));
    assertEquals("An Marie", eid.get("firstName"));
    assertEquals("591234567890", eid.get("cardNumber"));
    assertEquals("R2", eid.get("regionNumber"));
    assertEquals("Grote Markt 1", eid.get("streetAndNumber"));
    assertEquals("1000", eid.get("zip"));
    assertEquals("Brussel", eid.get("municipality"));
    // Reading after removal gives the CardNotInserted error as the third event.
    assertEquals("event-error " + ST + ": exception CardNotInserted", events.get(2));
  }

  @Test
  public void reportsCardThatFailsToPowerOn() {
    call("initSDK", "");
    ble("FT_SIPIRO1", -50);
    host.eidCard("4031=" + tlv(1, "591234567890"));
    Dart.idle(100);
    host.eidRemove(); // taken out before the reader's report of it arrives
    assertEquals("\"OK\"", call("readEid", null));
    // The call itself replies OK; the failure arrives only as a stream event.
    assertEquals(List.of("event-error " + ST + ": exception PowerOn NOK"), dart.linesStarting("event"));
  }

  @Test
  public void managesReaderAndSdk() {
    // Closing before initSDK replies NOK.
    assertEquals("\"NOK\"", call("closeReader", null));
    call("initSDK", "");
    assertEquals("false", call("isValidReader", null));
    ble("FT_SIPIRO1", -50);
    assertEquals("true", call("isValidReader", null));
    assertEquals("true", call("startScanning", null));
    assertEquals("\"OK\"", call("closeReader", null));
    Dart.idle(100);
    // Closing the reader emits readerNotConnected on the stream.
    assertEquals(List.of("event-error " + ST + ": exception readerNotConnected"), dart.linesStarting("event"));
    assertEquals("\"NOK\"", call("readerConnected", null));
    // A second close, with no reader left, reports NoReader.
    assertEquals("\"NoReader\"", call("closeReader", null));
    assertEquals("\"OK\"", call("closeSDK", null));
  }

  /**
   * Uses the library directly, without the channel, and returns it once a reader has been
   * announced.
   */
  private ZsBleIdLib connectedLib() {
    ZsBleIdLib lib = new ZsBleIdLib(dart.activity);
    lib.initSDK();
    lib.startScanning();
    ble("FT_SIPIRO1", -50);
    return lib;
  }

  /**
   * Returns hex DER for a certificate with issuer and subject CN=name, valid from the epoch to
   * 2000000000000 ms, carrying the simulated card's public key so signatures from the card verify
   * against it. The outer signature is 256 zero bytes; the tests read only the subject and the
   * key.
   */
  private static String cert(String name) throws Exception {
    V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
    AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
    tbs.setSerialNumber(new ASN1Integer(1));
    tbs.setSignature(alg);
    tbs.setIssuer(new X500Name("CN=" + name));
    tbs.setSubject(new X500Name("CN=" + name));
    tbs.setStartDate(new Time(new Date(0)));
    tbs.setEndDate(new Time(new Date(2000000000000L)));
    tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(FtReader.key().getPublic().getEncoded()));
    TBSCertificate signed = tbs.generateTBSCertificate();
    return HEX.formatHex(new DERSequence(new ASN1Encodable[] {signed, alg, new DERBitString(new byte[256])}).getEncoded());
  }

  @Test
  public void libraryReadsVerifiesAndSigns() throws Exception {
    ZsBleIdLib lib = connectedLib();
    byte[] photo = new byte[520];
    // Setting the last byte makes a photo cut short fail the comparison.
    photo[519] = 7;
    // Each file key carries one certificate, read back below in order as authentication,
    // non-repudiation, sub-CA and root; the pin entry sets the card's PIN.
    host.eidCard("4035=" + HEX.formatHex(photo), "5038=" + cert("Auth"), "5039=" + cert("Sign"),
        "503A=" + cert("CA"), "503B=" + cert("Root"), "pin=1234");
    assertEquals(CardStatus.CardPresent, lib.getCardStatus());
    assertEquals(ReturnCode.OK, lib.powerOnCard());
    assertArrayEquals(photo, lib.getPicture());
    X509Certificate[] certs = {lib.getAuthenticationCertificate(), lib.getNonRepudiationCertificate(),
        lib.getSubCACertificate(), lib.getRootCACertificate()};
    assertEquals("CN=Auth CN=Sign CN=CA CN=Root", certs[0].getSubjectX500Principal() + " "
        + certs[1].getSubjectX500Principal() + " " + certs[2].getSubjectX500Principal() + " "
        + certs[3].getSubjectX500Principal());
    assertEquals(ReturnCode.OK, lib.verifyPin("1234", KeyType.KT_NONREPUDIATION_KEY));
    byte[] document = "contract".getBytes();
    // The card signs a digest computed here. Verifying with the non-repudiation key over the raw
    // document shows the signature matches what SHA256withRSA expects; MD5 is checked the same
    // way.
    byte[] signature = lib.getSignature(HashAlgo.HASH_ALGO_SHA_256, MessageDigest.getInstance("SHA-256").digest(document));
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(certs[1].getPublicKey());
    verifier.update(document);
    assertTrue(verifier.verify(signature));
    signature = lib.getSignature(HashAlgo.HASH_ALGO_MD5, MessageDigest.getInstance("MD5").digest(document));
    verifier = Signature.getInstance("MD5withRSA");
    verifier.initVerify(certs[1].getPublicKey());
    verifier.update(document);
    assertTrue(verifier.verify(signature));
    // Three wrong PINs count down 2, then 1, then blocked.
    assertEquals(ReturnCode.PinAttemptsLef2, lib.verifyPin("4321", KeyType.KT_AUTHENTICATION_KEY));
    assertEquals(ReturnCode.PinAttemptsLef1, lib.verifyPin("4321", KeyType.KT_AUTHENTICATION_KEY));
    assertEquals(ReturnCode.PinBlocked, lib.verifyPin("4321", KeyType.KT_AUTHENTICATION_KEY));
    // Length limits still apply afterwards: 3 digits is too short and 13 too long.
    assertEquals(ReturnCode.PinTooShort, lib.verifyPin("123", KeyType.KT_AUTHENTICATION_KEY));
    assertEquals(ReturnCode.PinTooLong, lib.verifyPin("1234567890123", KeyType.KT_AUTHENTICATION_KEY));
    assertEquals(ReturnCode.OK, lib.powerOffCard());
    host.eidRemove();
    assertEquals(CardStatus.CardAbsent, lib.getCardStatus());
  }

  @Test
  public void parsesTlvWithLongLengthsAndStopsAtTruncatedRecord() {
    String name = "N".repeat(133);
    // The bytes "81 05" are read as a two-byte length, (0x81 − 0x80) × 128 + 5 = 133, matching the
    // name. The last record claims 5 bytes but holds only 3, so parsing stops and firstName stays
    // null.
    Identity id = BeID.parseIdentity(HEX.parseHex(tlv(1, "12") + "078105" + HEX.formatHex(name.getBytes()) + "0805414243"));
    assertEquals("12", id.cardNumber);
    assertEquals(name, id.name);
    assertNull(id.firstName);
    Address address = BeID.parseAddress(HEX.parseHex(tlv(2, "9000") + tlv(3, "Gent")));
    assertEquals("9000 Gent", address.zip + " " + address.municipality);
  }

  @Test
  public void packsPinsMapsStatusWordsAndEndsReadOnFullChunk() {
    ZsBleIdLib lib = connectedLib();
    byte[] photo = new byte[250];
    photo[249] = 1;
    host.eidCard("4035=" + HEX.formatHex(photo), "pin=12345");
    lib.powerOnCard();
    assertArrayEquals(photo, lib.getPicture());
    // Signing before any PIN check returns null.
    assertNull(lib.getSignature(HashAlgo.HASH_ALGO_SHA_256, new byte[32]));
    assertEquals(ReturnCode.OK, lib.verifyPin("12345", KeyType.KT_AUTHENTICATION_KEY));
    // No certificate files were set, so the read returns null and leaves CardError as the last
    // error.
    assertNull(lib.getAuthenticationCertificate());
    assertEquals(ReturnCode.CardError, lib.getLastError());
    // PINs of 12 and 4 digits are also accepted, each after a fresh power-on.
    host.eidCard("pin=123456789012");
    lib.powerOnCard();
    assertEquals(ReturnCode.OK, lib.verifyPin("123456789012", KeyType.KT_AUTHENTICATION_KEY));
    host.eidCard("pin=1234");
    lib.powerOnCard();
    assertEquals(ReturnCode.OK, lib.verifyPin("1234", KeyType.KT_AUTHENTICATION_KEY));
  }

  @Test
  public void closedLibraryConnectsToNoReader() {
    ZsBleIdLib lib = new ZsBleIdLib(dart.activity);
    lib.initSDK();
    lib.startScanning();
    // After closeSDK, the scan started earlier no longer connects to an announced reader.
    lib.closeSDK();
    ble("FT_SIPIRO1", -50);
    assertFalse(lib.isValidReader());
  }
}
