package probe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the BlueTherm probe, a device (see README). It sits at the far end of the RFCOMM
 * socket and answers the bluetherm service from its own state: it reads lines "what [value]" and
 * sends "what temperature sensorType emissivity", the what codes being ETIDelegate's. It keeps the
 * names and limits it is sent under their what codes.
 */
public class BluethermProbe implements Runnable {
  public volatile double temperature = 21.5;
  public volatile String sensorType = "Infrared";
  public volatile double emissivity = 0.95;
  public final Map<Integer, String> settings = new ConcurrentHashMap<>();
  private final BufferedReader requests;
  private final PrintStream answers;

  public BluethermProbe(InputStream requests, OutputStream answers) {
    this.requests = new BufferedReader(new InputStreamReader(requests));
    this.answers = new PrintStream(answers, true);
    Thread thread = new Thread(this);
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  public void run() {
    try {
      for (String line; (line = requests.readLine()) != null; ) {
        String[] request = line.split(" ", 2);
        int what = Integer.parseInt(request[0]);
        if (what == 53) answer(53);
        else if (what == 63) answer(64);
        else if (what == 62) emissivity = Double.parseDouble(request[1]);
        else settings.put(what, request[1]);
      }
    } catch (IOException e) {
      // the socket is gone
    }
  }

  public void pressButton() {
    answer(51);
  }

  public void shutDown() {
    answer(52);
  }

  private synchronized void answer(int what) {
    answers.println(what + " " + temperature + " " + sensorType + " " + emissivity);
  }
}
