/*
 * Full-screen incoming-call activity that shows over the lock screen, rings and vibrates until the
 * user answers, rejects or the watchdog fires. onCreate reads the call data from intent extras,
 * hides the call notification through Telefon.schowaj, fills in the labels and wires the buttons.
 * It then publishes itself in the static fields stojacy and naEkranieTel, so stoiKtorykolwiek,
 * stoiDla and zamknij can check or close it from outside. Every exit path unregisters through
 * zejdzZEkranu, stops sound and vibration through koniecDzwonka, and calls finish; onDestroy
 * repeats that cleanup as the final step.
 */
package pl.lanterex.app;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Ekran połączenia przychodzącego — pełnoekranowa aktywność, która pokazuje się
 * nad zablokowanym telefonem, dzwoni i wibruje.
 */
public class EkranTelefonu extends AppCompatActivity {

  /** Który telefon właśnie stoi na ekranie (0 = żaden). */
  private static volatile int naEkranieTel = 0;

  /** Po tylu milisekundach ekran sam się zamyka. */
  static final long STRAZ_MS = 45_000;

  /** Pulsowanie pierścienia wokół inicjału rozmówcy. */
  private ObjectAnimator tetno;
  /**
   * Null whenever no ringtone is playing: dzwonienie sets it, and koniecDzwonka releases it and
   * sets it back to null, so a second call does nothing.
   */
  private MediaPlayer dzwonek;
  private Vibrator drgacz;
  /**
   * The call id from EXTRA_TEL, which is 0 when the extra is missing; zamknij and zejdzZEkranu
   * compare against it.
   */
  private int numerTelefonu;
  /** Aktualnie pokazany ekran połączenia. */
  private static EkranTelefonu stojacy;
  /** Zamyka ekran po STRAZ_MS, jeśli nikt nie odebrał ani nie odrzucił. */
  private final Handler zegar = new Handler(Looper.getMainLooper());

  /** Czy jakikolwiek telefon stoi teraz na ekranie. */
  static boolean stoiKtorykolwiek() {
    // A screen opened without EXTRA_TEL registers 0, so it counts as no call here.
    return naEkranieTel != 0;
  }

  /** Czy na ekranie stoi właśnie ten telefon. */
  static boolean stoiDla(int tel) {
    // The tel != 0 check makes stoiDla(0) false even when nothing is shown, where naEkranieTel ==
    // 0 would otherwise match.
    return tel != 0 && naEkranieTel == tel;
  }

  /** Zamyka ekran, jeśli pokazuje dany telefon. */
  static void zamknij(int tel) {
    EkranTelefonu e = stojacy;
    // Closes only the instance showing that number; for example, zamknij(7) while call 5 is shown
    // does nothing.
    if (e == null || e.numerTelefonu != tel) {
      return;
    }
    // Unregisters on the calling thread right away, so stoiDla turns false before finish runs.
    e.zejdzZEkranu();
    // runOnUiThread calls finish directly on the main thread and posts it from any other thread.
    e.runOnUiThread(e::finish);
  }

  @Override
  protected void onCreate(Bundle stan) {
    super.onCreate(stan);
    // Nad zablokowanym ekranem i z zapaleniem ekranu.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // Added on every version; before O_MR1 this flag is already in the set above, and adding it
    // again leaves the same flags.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.ekran_telefonu);
    odsunOdPaskowSystemu();

    // Normalised to "" so that pierwszaLitera can call isEmpty without a null check.
    String kto = napis(getIntent().getStringExtra(Telefon.EXTRA_KTO));
    String sala = getIntent().getStringExtra(Telefon.EXTRA_ADRES);
    String odrzuc = getIntent().getStringExtra(Telefon.EXTRA_NIE_URL);
    final int tel = getIntent().getIntExtra(Telefon.EXTRA_TEL, 0);

    // Ekran przejmuje połączenie, więc powiadomienie znika.
    Telefon.schowaj(this, tel);
    ((TextView) findViewById(R.id.tel_imie)).setText(kto);
    ((TextView) findViewById(R.id.tel_litera)).setText(pierwszaLitera(kto));

    String znaczek = getIntent().getStringExtra(Telefon.EXTRA_TYTUL);
    if ((znaczek != null) && !znaczek.trim().isEmpty()) {
      ((TextView) findViewById(R.id.tel_rodzaj)).setText(znaczek.toUpperCase());
    }

    // Własne napisy guzików, jeśli przyszły z danymi połączenia.
    napisGuzika(R.id.tel_tak_napis, R.id.tel_tak, getIntent().getStringExtra(Telefon.EXTRA_ODBIERZ));
    napisGuzika(R.id.tel_nie_napis, R.id.tel_nie, getIntent().getStringExtra(Telefon.EXTRA_ODRZUC));

    tetno();

    // "Bez obrazu" pokazuje się tylko, gdy przyszedł jego napis; odbiera pod adresem bez obrazu.
    final String bez = getIntent().getStringExtra(Telefon.EXTRA_BEZ_OBRAZU);
    Button btnBez = findViewById(R.id.tel_bez);
    // Without a label the button keeps its layout visibility and text and gets no click listener.
    if ((bez != null) && !bez.trim().isEmpty()) {
      btnBez.setText(bez);
      btnBez.setVisibility(View.VISIBLE);
      btnBez.setOnClickListener(w -> odbierzZ(Telefon.bezObrazu(sala), tel));
    }

    // "Tak" otwiera połączenie w głównej aktywności.
    findViewById(R.id.tel_tak).setOnClickListener(w -> {
      // Unregisters, silences and removes the notification before leaving, so the watchdog and
      // outside checks no longer see this call.
      zejdzZEkranu();
      koniecDzwonka();
      Telefon.schowaj(this, tel);
      // With SINGLE_TOP, a MainActivity already on top receives the address in onNewIntent instead
      // of a new instance being created.
      Intent i = new Intent(this, MainActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
          .putExtra(Telefon.EXTRA_ADRES, Telefon.zOdbieraniem(sala));
      startActivity(i);
      finish();
    });

    findViewById(R.id.tel_nie).setOnClickListener(w -> {
      zejdzZEkranu();
      koniecDzwonka();
      // Rejecting records the end first, then passes the reject address and call id to
      // Telefon.odrzuc.
      Telefon.zapamietajKoniec(this, tel);
      Telefon.odrzuc(odrzuc, tel);
      Telefon.schowaj(this, tel);
      finish();
    });

    // Set before registration so that zamknij, running on another thread, never sees this instance
    // with a stale number.
    numerTelefonu = tel;

    // A newer screen overwrites these fields; the identity checks in zejdzZEkranu keep an older
    // instance from clearing the newer one's registration.
    stojacy = this;
    naEkranieTel = tel;

    dzwonienie();
    drganie();
    // After 45 000 ms the watchdog acts like a reject without calling Telefon.odrzuc; onDestroy
    // removes it, so it cannot fire after an earlier close.
    zegar.postDelayed(() -> {
      Telefon.zapamietajKoniec(this, tel);
      Telefon.schowaj(this, tel);
      zejdzZEkranu();
      finish();
    }, STRAZ_MS);
  }

  private void dzwonienie() {
    AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    // When the AudioManager is unavailable, the ringtone still plays.
    if ((audio != null) && (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)) {
      return; // wyciszony lub wibracja — bez dzwonka
    }
    // While the screen is up, the volume keys adjust the ring stream.
    setVolumeControlStream(AudioManager.STREAM_RING);
    try {
      AssetFileDescriptor plik = getResources().openRawResourceFd(R.raw.dzwonek);
      if (plik == null) {
        return;
      }
      dzwonek = new MediaPlayer();
      dzwonek.setAudioAttributes(
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build());
      dzwonek.setDataSource(plik.getFileDescriptor(), plik.getStartOffset(), plik.getLength());
      // The descriptor can be closed once setDataSource returns; the player keeps its own
      // reference.
      plik.close();
      dzwonek.setLooping(true);
      dzwonek.prepare();
      dzwonek.start();
    } catch (Exception e) {
      // Releases a partly set-up player; the vibration cancel inside is a no-op here because
      // drganie runs later in onCreate.
      koniecDzwonka();
    }
  }

  private void koniecDzwonka() {
    // Every exit stops vibration together with the ringtone.
    koniecDrgania();
    if (dzwonek != null) {
      try {
        // stop throws in some player states, such as when the player was never prepared; the
        // exception is ignored so that release still runs.
        dzwonek.stop();
      } catch (Exception e) {
      }
      dzwonek.release();
      dzwonek = null;
    }
  }

  private void drganie() {
    drgacz = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    if ((drgacz == null) || !drgacz.hasVibrator()) {
      return;
    }
    // repeat=0 — rytm powtarza się aż do anulowania.
    long[] rytm = {0, 120, 70, 120, 70, 120, 70, 520, 900};
    // The pattern alternates off and on starting with off, for 2010 ms per cycle; a repeat index
    // of 0 loops from the first entry until cancel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      drgacz.vibrate(VibrationEffect.createWaveform(rytm, 0));
    } else {
      drgacz.vibrate(rytm, 0);
    }
  }

  private void koniecDrgania() {
    if (drgacz != null) {
      drgacz.cancel();
    }
  }

  private void zejdzZEkranu() {
    // The identity and number checks keep a destroyed older screen from unregistering a newer one.
    if (stojacy == this) {
      stojacy = null;
    }
    if (naEkranieTel == numerTelefonu) {
      naEkranieTel = 0;
    }
  }

  @Override
  protected void onDestroy() {
    zejdzZEkranu();
    koniecDzwonka();
    if (tetno != null) {
      tetno.cancel(); // animator nie może żyć poza aktywnością
      tetno = null;
    }
    // Removes the pending watchdog so that it does not run finish on a dead activity.
    zegar.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /** Odsuwa zawartość od pasków systemowych i wycięcia ekranu. */
  private void odsunOdPaskowSystemu() {
    View korzen = findViewById(R.id.tel_korzen);
    if (korzen == null) {
      return;
    }
    // Pads the root by the system bars and the cutout, and returns the insets unconsumed so child
    // views still receive them.
    ViewCompat.setOnApplyWindowInsetsListener(korzen, (widok, insety) -> {
      Insets paski = insety.getInsets(
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      widok.setPadding(paski.left, paski.top, paski.right, paski.bottom);
      return insety;
    });
  }

  /** Odbiera, otwierając podany adres w głównej aktywności. */
  private void odbierzZ(String adres, int tel) {
    zejdzZEkranu();
    koniecDzwonka();
    Telefon.schowaj(this, tel);
    startActivity(
        new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(Telefon.EXTRA_ADRES, adres));
    finish();
  }

  /** Nadaje guzikowi własny napis; bez napisu zostaje domyślny. */
  private void napisGuzika(int idNapis, int idGuzik, String slowo) {
    if ((slowo == null) || slowo.trim().isEmpty()) {
      return;
    }
    ((TextView) findViewById(idNapis)).setText(slowo.toUpperCase());
    findViewById(idGuzik).setContentDescription(slowo);
  }

  /** Rozdmuchany pierścień wokół dużej ikony rozmówcy. */
  private void tetno() {
    View pierscien = findViewById(R.id.tel_tetno);
    if ((pierscien == null) || animacjeWylaczone()) {
      return;
    }
    // Each 1500 ms cycle grows the ring from 1 to 1.18 times its size while fading it from 0.85 to
    // 0, then starts over.
    tetno =
        ObjectAnimator.ofPropertyValuesHolder(
            pierscien,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.18f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.18f),
            PropertyValuesHolder.ofFloat(View.ALPHA, 0.85f, 0f));
    tetno.setDuration(1500);
    tetno.setRepeatCount(ValueAnimator.INFINITE);
    tetno.setInterpolator(new DecelerateInterpolator());
    tetno.start();
  }

  /** Wyłączone animacje w ustawieniach to decyzja użytkownika, nie usterka do naprawy. */
  private boolean animacjeWylaczone() {
    try {
      // An animator scale of 0 means animations are off; the default of 1 applies when the setting
      // is absent.
      return Settings.Global.getFloat(
              getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
          == 0f;
    } catch (Exception e) {
      return false;
    }
  }

  private static String napis(String tekst) {
    return tekst == null ? "" : tekst;
  }

  /** Pierwsza litera imienia do okręgu, "?" gdy imienia brak. */
  private static String pierwszaLitera(String imie) {
    if (imie.isEmpty()) {
      return "?";
    }
    // Takes a whole code point so that a surrogate pair is not split; for example, "ewa" gives
    // "E".
    return imie.substring(0, imie.offsetByCodePoints(0, 1)).toUpperCase();
  }
}
