package com.starmicronics.stariodevicesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.device.settings.LanSettingParser;
import app.device.settings.ParseResult;
import host.Device;
import host.LoopbackPrinter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarNetworkManagerTest {
  @Before
  public void setUp() throws Exception {
    LoopbackPrinter.start();
    // 0x01 is read back as iOS, and writing Android stores 0x02.
    LoopbackPrinter.steadyLan = 0x01;
    Device.clear();
  }

  @After
  public void tearDown() throws Exception {
    LoopbackPrinter.stop();
  }

  private static StarNetworkSetting setting(SteadyLanSetting value) {
    StarNetworkSetting setting = new StarNetworkSetting();
    setting.setSteadyLanSetting(value);
    return setting;
  }

  @Test
  public void loadAndApplyTheSteadyLanSetting() throws Exception {
    StarNetworkManager manager = new StarNetworkManager("TCP:127.0.0.1", RuntimeEnvironment.getApplication());
    assertEquals(SteadyLanSetting.iOS, manager.load().getSteadyLanSetting());
    manager.apply(setting(SteadyLanSetting.Android));
    assertEquals(0x02, LoopbackPrinter.steadyLan);
    assertEquals(SteadyLanSetting.Android, manager.load().getSteadyLanSetting());
    assertThrows(StarIODeviceSettingException.class, () -> new StarNetworkManager(null, null));
  }

  @Test
  public void applySendsTheSteadyLanCommandOnlyForAMappedValue() throws Exception {
    StarNetworkManager manager = new StarNetworkManager("TCP:127.0.0.1", RuntimeEnvironment.getApplication());
    manager.apply(setting(SteadyLanSetting.Windows));
    manager.apply(setting(SteadyLanSetting.Unspecified));
    // The pause lets the loopback printer record both writes before the lines are read.
    Thread.sleep(500);
    String lines = Device.lines().toString();
    // Windows sends the 9 command with value 03 followed by the p command; Unspecified sends only
    // the p command, so the stored byte stays 0x03.
    assertTrue(lines, lines.contains("<1B><1D>)N<03><00>9<01><03><1B><1D>)N<03><00>p<01><00>"));
    assertTrue(lines, lines.contains("printer <1B><1D>)N<03><00>p<01><00>"));
    assertEquals(0x03, LoopbackPrinter.steadyLan);
  }

  @Test
  public void parserFindsTheAnswerAnywhereAndMapsItsValue() {
    LanSettingParser parser = new LanSettingParser();
    // Two leading bytes and a trailing 00 surround the answer, whose value byte at index 10 is
    // 0x02; cut one byte short, the answer is Incomplete and lanSetting stays null.
    byte[] answer = {0x00, 0x17, 0x1b, 0x1d, 0x29, 0x4e, 0x02, 0x00, 0x49, 0x01, 0x02, 0x0a, 0x00};
    assertEquals(ParseResult.Incomplete, parser.parseResponse(answer, answer.length - 1));
    assertEquals(null, parser.lanSetting);
    assertEquals(ParseResult.Success, parser.parseResponse(answer, answer.length));
    assertEquals(SteadyLanSetting.Android, parser.lanSetting);
    // An unmapped value byte still parses, as Unspecified.
    answer[10] = 0x07;
    assertEquals(ParseResult.Success, parser.parseResponse(answer, answer.length));
    assertEquals(SteadyLanSetting.Unspecified, parser.lanSetting);
  }
}
