/*
 * Runs the library against a local StatsServer under Robolectric and reads back what it reports.
 * The server starts once on a free port, and its URL goes into the system property
 * "migamechannel.report.url". Each test begins with Initialize for game "g1" and channel "ch1".
 * After each call, next(kind) takes the following report from the server's shared queue. So every
 * test relies on reports arriving one per call, in call order. An extra, missing or reordered
 * report fails the check on "t".
 */
package com.xiaomi.migamechannel;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.xiaomi.migamechannel.device.DeviceInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.TimeZone;

import stubs.StatsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiGameChannelTest {
  static StatsServer server;
  /**
   * Worked out once in startServer, before any test initializes. Because && short-circuits, it is
   * true only when every one of the six calls returned false.
   */
  static boolean refusedBeforeInitialize;
  Application app;
  JSONObject ini;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new StatsServer(0);
    // Set before this class makes any library call.
    System.setProperty("migamechannel.report.url", server.url());
    // No test has initialized the library yet: every call is refused (and sends nothing, which
    // the "ini" that each test begins with shows).
    refusedBeforeInitialize = !MiGameChannel.Login("u", "1") && !MiGameChannel.BeforeRecharge("u", "1", "p")
        && !MiGameChannel.AfterRecharge("u", "1", "p") && !MiGameChannel.UserLevelUpgrade("u", "1")
        && !MiGameChannel.setForegroundTime() && !MiGameChannel.UploadDuration();
  }

  @Before
  public void initialize() throws Exception {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("dev-1");
    // Clears reports left over from the last test, so the first report read here is this
    // Initialize's "ini".
    server.reports.clear();
    assertTrue(MiGameChannel.Initialize(app, "g1", "ch1"));
    ini = next("ini");
  }

  /** The next report that the stand-in received, which must be of the given kind. */
  static JSONObject next(String kind) throws Exception {
    // server.next() gives null after ten seconds without a report. String.valueOf turns that into
    // "null", which is not a JSON object, so the parse throws and the test fails.
    JSONObject report = new JSONObject(String.valueOf(server.next()));
    assertEquals(kind, report.getString("t"));
    return report;
  }

  @Test
  public void initializeSendsCommonFields() throws Exception {
    // Checked inside a test instead of in startServer, so a failure shows up as a failed test.
    assertTrue(refusedBeforeInitialize);
    assertEquals("dev-1", ini.getString("i"));
    assertEquals("", ini.getString("ifa"));
    assertEquals("g1", ini.getString("g"));
    assertEquals("ch1", ini.getString("ch"));
    assertEquals("1", ini.getString("sv"));
    assertEquals("a", ini.getString("pl"));
    assertEquals(String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode), ini.getString("v"));
    // The limit of -1 keeps trailing empty fields. For example, "a|b||||" still counts as six
    // parts, so empty values don't hide a missing separator.
    assertEquals(6, ini.getString("ua").split("\\|", -1).length);

    // Without the phone permission (recent Android) the id is empty, and the report still goes out.
    Field cached = DeviceInfo.class.getDeclaredField("deviceId");
    cached.setAccessible(true);
    // Clears the static deviceId field by reflection. The next Initialize must then find the id
    // again, and this time the phone-state permission is off.
    cached.set(null, null);
    shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
    assertTrue(MiGameChannel.Initialize(app, "g1", "ch1"));
    assertEquals("", next("ini").getString("i"));
  }

  @Test
  public void eventsCarryTheirFields() throws Exception {
    assertTrue(MiGameChannel.Login("u1", "5"));
    JSONObject hd = next("hd");
    assertEquals("u1", hd.getString("u"));
    assertEquals("5", hd.getString("l"));
    assertEquals("g1", hd.getString("g"));

    assertTrue(MiGameChannel.BeforeRecharge("u1", "5", "gems"));
    JSONObject before = next("pay");
    assertEquals("u1", before.getString("u"));
    assertEquals("5", before.getString("l"));
    assertEquals("gems", before.getString("p"));
    assertEquals("before", before.getString("s"));

    assertTrue(MiGameChannel.AfterRecharge("u1", "5", "gems"));
    JSONObject after = next("pay");
    assertEquals("gems", after.getString("p"));
    assertEquals("suc", after.getString("s"));

    assertTrue(MiGameChannel.UserLevelUpgrade("u1", "6"));
    JSONObject up = next("up");
    assertEquals("u1", up.getString("u"));
    assertEquals("6", up.getString("l"));
  }

  @Test
  public void durationKeepsFirstStartAndLastUser() throws Exception {
    long earliest = System.currentTimeMillis() / 1000;
    assertTrue(MiGameChannel.setForegroundTime());
    long latest = System.currentTimeMillis() / 1000;
    while (System.currentTimeMillis() / 1000 == latest) Thread.sleep(20);
    assertTrue(MiGameChannel.setForegroundTime());
    // The login comes after both starts, so the "ti" report must carry this user and level.
    MiGameChannel.Login("u2", "7");
    next("hd");
    assertTrue(MiGameChannel.UploadDuration());
    JSONObject ti = next("ti");
    assertEquals("u2", ti.getString("u"));
    assertEquals("7", ti.getString("l"));
    long start = Long.parseLong(ti.getString("c"));
    assertTrue(start >= earliest && start <= latest);
    // The reported "p" must equal "le" minus "c", in the same seconds.
    assertEquals(Long.parseLong(ti.getString("le")) - start, Long.parseLong(ti.getString("p")));
    // After one upload, nothing is pending, so a second upload is refused.
    assertFalse(MiGameChannel.UploadDuration());
  }

  @Test
  public void refusedCallsChangeAndSendNothing() throws Exception {
    assertFalse(MiGameChannel.Initialize(null, "g2", "ch2"));
    assertFalse(MiGameChannel.Initialize(app, "", "ch2"));
    assertFalse(MiGameChannel.BeforeRecharge("u3", "1", ""));
    assertFalse(MiGameChannel.AfterRecharge("u3", "1", null));
    assertFalse(MiGameChannel.UserLevelUpgrade("", "1"));
    assertFalse(MiGameChannel.UserLevelUpgrade("u3", ""));
    assertFalse(MiGameChannel.UploadDuration());
    // Had any refused call above sent a report, next would see its kind first. The "g1" value
    // shows the refused Initialize calls left the game unchanged.
    assertTrue(MiGameChannel.Login("u4", "2"));
    JSONObject hd = next("hd");
    assertEquals("g1", hd.getString("g"));
    assertEquals("u4", hd.getString("u"));
  }

  @Test
  public void newDateSendsFreshIniFirst() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    try {
      // Kiritimati is UTC+14 and Pago_Pago is UTC-11, 25 hours apart. The local date therefore
      // always differs between the two zones at the same instant.
      TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
      assertTrue(MiGameChannel.Initialize(app, "g1", "ch1"));
      next("ini");
      TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));
      assertTrue(MiGameChannel.Login("u5", "3"));
      // The date change makes Login send a fresh "ini", with the same game, before its "hd".
      assertEquals("g1", next("ini").getString("g"));
      next("hd");
    } finally {
      // Restores the default zone so later tests see the usual date.
      TimeZone.setDefault(zone);
    }
  }
}
