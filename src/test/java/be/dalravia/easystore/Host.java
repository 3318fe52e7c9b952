package be.dalravia.easystore;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

/** Plays the device world around the app: the start's host lines, and the tests' too. */
public final class Host {
  private final Dart dart;

  public Host(Dart dart) {
    this.dart = dart;
  }

  /** {@code @account NAME TYPE}: the system holds an account. */
  public void account(String name, String type) {
    shadowOf(AccountManager.get(dart.activity)).addAccount(new Account(name, type));
  }

  /** {@code @stop}: the activity stops. */
  public void stop() {
    dart.controller.pause().stop();
  }
}
