/*
 * Sends an HTTP request to a fixed URL every five minutes while BassPlayerService is playing.
 * register schedules this task on its own Timer thread, starting immediately, and unregister
 * cancels that timer.
 */
package com.evsaro.rdkmobile.service;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class WhosAmungUsListener extends TimerTask implements IServiceListener {
  private final BassPlayerService service;
  private Timer timer;
  private URL url;

  public WhosAmungUsListener(BassPlayerService service) {

    this.service = service;
    timer = new Timer();

    try {
      url = new URL("http://whos.amung.us/swidget/WIDGET_ID.gif");
    }
    catch (MalformedURLException ignore) {
    }
  }

  public void register() {
    // The period is 5 * 60 * 1000 = 300000 ms. A TimerTask can be scheduled only once and a
    // cancelled Timer cannot be reused, so register works once per instance.
    timer.scheduleAtFixedRate(this, 0, 5 * 60 * 1000);
  }

  public void unregister() {
    timer.cancel();
  }

  public void run() {
    if (service.isPlaying()) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) url.openConnection();
        // Reading one byte makes the request actually go out; the body is not used.
        connection.getInputStream().read();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      finally {
        if (connection != null)
          connection.disconnect();
      }
    }
  }

  public void humanStopped() {
  }
}
