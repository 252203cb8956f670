package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the Bluetooth spectrometer, which is not here. It sits on the far end of the
 * app's RFCOMM socket: it reads the app's 88-byte request frames from one stream and writes the
 * device's replies to the other (command in bytes 24-25; replies start with 22 33 44 55).
 * It answers from what the run gives it: the spectrum (one value per nm from startNm), model id,
 * versions and serials, temperature and humidity, and how many status polls stay "busy" after
 * a measure or setup frame.
 */
public class BluetoothMeter implements Runnable {
    public float startNm;
    public float[] spectrum;
    public int modelId;
    /** Major in the high byte, minor in the low byte. */
    public int hardware;
    /** Four parts, the first in the high byte. */
    public int firmware;
    public int usbSerial;
    /** Eight ASCII characters. */
    public String serial;
    public float temperature;
    public float humidity;
    /** The integration time the device reports; each measure frame sets it. */
    public int integration;
    public int busyPolls;
    /** Frames received so far. */
    public volatile int frames;

    private final InputStream in;
    private final OutputStream out;
    private int busyLeft;

    public BluetoothMeter(InputStream fromApp, OutputStream toApp) {
        in = fromApp;
        out = toApp;
    }

    @Override
    public void run() {
        byte[] frame = new byte[88];
        try {
            while (true) {
                for (int n = 0; n < frame.length; ) {
                    int r = in.read(frame, n, frame.length - n);
                    if (r < 0) return;
                    n += r;
                }
                frames++;
                ByteBuffer reply = answer(ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN));
                if (reply != null) {
                    out.write(reply.array());
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    private ByteBuffer answer(ByteBuffer req) {
        ByteBuffer r;
        switch (req.getShort(24) & 0xFFFF) {
            case 0x0002: // device info
                r = reply(84);
                r.putShort(6, (short) 1);
                r.putFloat(8, spectrum.length);
                r.putFloat(12, startNm);
                r.putFloat(16, startNm + spectrum.length - 1);
                r.putFloat(20, 1f);
                r.putShort(24, (short) modelId);
                r.putShort(26, (short) hardware);
                r.putInt(32, firmware);
                r.putInt(36, usbSerial);
                r.position(44);
                r.put(serial.getBytes(StandardCharsets.US_ASCII), 0, 8);
                return r;
            case 0x1001: // measure
                integration = req.getInt(28);
                busyLeft = busyPolls;
                return reply(4);
            case 0x1002: // setup (dark)
                busyLeft = busyPolls;
                return reply(4);
            case 0x1003: // status
                r = reply(16);
                r.putInt(8, busyLeft > 0 ? 1 : 32768);
                if (busyLeft > 0) busyLeft--;
                return r;
            case 0x0003: // spectrum data, as long as the frame asks
                r = reply((req.getShort(8) & 0xFFFF) + 4);
                int peak = 0;
                for (int i = 0; i < spectrum.length; i++) if (spectrum[i] > spectrum[peak]) peak = i;
                float scale = spectrum[peak] > 0 ? spectrum[peak] : 1f;
                r.put(4, (byte) 0xAA).put(5, (byte) 0x55);
                r.putInt(8, integration);
                r.putFloat(12, scale);
                r.putFloat(16, startNm + peak);
                for (int i = 0; i < spectrum.length && 24 + 4 * i <= r.capacity(); i++) {
                    r.putFloat(20 + 4 * i, spectrum[i] / scale);
                }
                return r;
            case 0x0032: // environment
                r = reply(52);
                r.putFloat(8, temperature);
                r.putFloat(12, humidity);
                return r;
            default: // not a command of this device: no reply
                return null;
        }
    }

    private static ByteBuffer reply(int length) {
        ByteBuffer r = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        r.put(new byte[] {0x22, 0x33, 0x44, 0x55});
        return r;
    }
}
