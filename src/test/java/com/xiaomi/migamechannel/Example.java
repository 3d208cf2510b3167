package com.xiaomi.migamechannel;

import android.app.Application;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * A game's part, under Robolectric: mvn -q test -Dtest=Example
 * -Dmigamechannel.report.url=http://127.0.0.1:8080/1px.gif (with stubs/StatsServer running).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() throws InterruptedException {
    ShadowLog.stream = System.out;
    Application game = RuntimeEnvironment.getApplication();
    shadowOf(game.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809"); // the phone's own id
    System.out.println("Initialize: " + MiGameChannel.Initialize(game, "demo-game", "demo-channel"));
    System.out.println("Login: " + MiGameChannel.Login("player-7", "12"));
    System.out.println("setForegroundTime: " + MiGameChannel.setForegroundTime());
    System.out.println("BeforeRecharge: " + MiGameChannel.BeforeRecharge("player-7", "12", "gems-100"));
    System.out.println("AfterRecharge: " + MiGameChannel.AfterRecharge("player-7", "12", "gems-100"));
    System.out.println("UserLevelUpgrade: " + MiGameChannel.UserLevelUpgrade("player-7", "13"));
    Thread.sleep(2000); // the game is played for two seconds
    System.out.println("UploadDuration: " + MiGameChannel.UploadDuration());
    // Each report that is answered (or fails) logs one line under the tag "MiGameChannel".
    long deadline = System.nanoTime() / 1_000_000 + 60_000;
    while (ShadowLog.getLogsForTag("MiGameChannel").size() < 6 && System.nanoTime() / 1_000_000 < deadline) {
      Thread.sleep(100);
    }
  }
}
