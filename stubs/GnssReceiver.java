// Stand-in for the GNSS receiver on a serial port (BluetoothSerialService, jSerialComm).
// socat makes a pseudo-terminal pair; the program's end is linked as a serial device name that
// jSerialComm lists (default /dev/ttyUSB9, which needs root). Once a second this writes GGA (RTK
// fix at 35.6812 N 139.7671 E with a little noise), GSV for GPS, GLONASS, Galileo and QZSS, GSA
// (DOPs, used PRNs, system id), and a UBX NAV-PVT frame, all with their checksums; it reads the RTCM
// bytes the program writes back and reports how many arrived.
// Start: java stubs/GnssReceiver.java [/dev/ttyUSB9]

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Random;

public class GnssReceiver {

    static final double LAT = 35.6812, LON = 139.7671, ALT = 3.5, SEP = 36.5;

    public static void main(String[] args) throws Exception {
        final String device = args.length > 0 ? args[0] : "/dev/ttyUSB9";
        final File ownEnd = File.createTempFile("gnss-receiver", ".pty");
        ownEnd.delete();
        final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device,
                "pty,raw,echo=0,link=" + ownEnd).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        while (!ownEnd.exists() || !new File(device).exists()) Thread.sleep(50);

        final InputStream in = new FileInputStream(ownEnd);
        final OutputStream out = new FileOutputStream(ownEnd);
        final Thread reader = new Thread(() -> readRtcm(in));
        reader.setDaemon(true);
        reader.start();
        System.out.println("receiver stand-in on " + device);

        final Random noise = new Random();
        while (socat.isAlive()) {
            final double lat = LAT + noise.nextGaussian() * 5e-8, lon = LON + noise.nextGaussian() * 5e-8;
            final double alt = ALT + noise.nextGaussian() * 0.005;
            final LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
            final String time = String.format("%02d%02d%02d.00", now.getHour(), now.getMinute(), now.getSecond());
            final StringBuilder text = new StringBuilder();
            text.append(nmea(String.format("GNGGA,%s,%s,N,%s,E,4,16,0.8,%.3f,M,%.1f,M,1.0,0000",
                    time, dm(lat, 2), dm(lon, 3), alt, SEP)));
            text.append(nmea("GPGSV,1,1,04,02,45,050,44,05,62,120,47,13,30,210,40,15,20,300,38"));
            text.append(nmea("GLGSV,1,1,02,67,40,080,41,68,25,160,39"));
            text.append(nmea("GAGSV,1,1,02,11,55,270,43,12,35,330,40"));
            text.append(nmea("GQGSV,1,1,01,02,70,180,45"));
            text.append(nmea("GNGSA,A,3,02,05,13,15,,,,,,,,,1.60,0.90,1.30,1"));
            text.append(nmea("GNGSA,A,3,67,68,,,,,,,,,,,1.60,0.90,1.30,2"));
            out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
            out.write(navPvt(lat, lon, alt, now));
            out.flush();
            Thread.sleep(1000);
        }
    }

    /** Degrees as NMEA ddmm.mmmmmm (dddmm.mmmmmm for longitude). */
    static String dm(double deg, int width) {
        final int d = (int) deg;
        return String.format("%0" + width + "d%09.6f", d, (deg - d) * 60);
    }

    static String nmea(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X\r\n", body, sum);
    }

    /** UBX NAV-PVT (class 0x01, id 0x07, 92-byte payload) with its Fletcher checksum. */
    static byte[] navPvt(double lat, double lon, double alt, LocalDateTime t) {
        final ByteBuffer p = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN);
        p.putInt(0, (int) (System.currentTimeMillis() % 604_800_000L));
        p.putShort(4, (short) t.getYear()).put(6, (byte) t.getMonthValue()).put(7, (byte) t.getDayOfMonth());
        p.put(8, (byte) t.getHour()).put(9, (byte) t.getMinute()).put(10, (byte) t.getSecond()).put(11, (byte) 0x07);
        p.put(20, (byte) 3).put(21, (byte) 0x83).put(23, (byte) 16);
        p.putInt(24, (int) Math.round(lon * 1e7)).putInt(28, (int) Math.round(lat * 1e7));
        p.putInt(32, (int) Math.round((alt + SEP) * 1000)).putInt(36, (int) Math.round(alt * 1000));
        p.putInt(40, 14).putInt(44, 10).putShort(76, (short) 160);
        final byte[] frame = new byte[8 + 92];
        frame[0] = (byte) 0xB5;
        frame[1] = 0x62;
        frame[2] = 0x01;
        frame[3] = 0x07;
        frame[4] = 92;
        System.arraycopy(p.array(), 0, frame, 6, 92);
        int a = 0, b = 0;
        for (int i = 2; i < frame.length - 2; i++) {
            a = (a + (frame[i] & 0xFF)) & 0xFF;
            b = (b + a) & 0xFF;
        }
        frame[frame.length - 2] = (byte) a;
        frame[frame.length - 1] = (byte) b;
        return frame;
    }

    /** Counts the bytes the program writes (RTCM from the caster) and the frames among them. */
    static void readRtcm(InputStream in) {
        final byte[] buffer = new byte[4096];
        long bytes = 0, frames = 0;
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                for (int i = 0; i < n; i++) if ((buffer[i] & 0xFF) == 0xD3) frames++;
                bytes += n;
                System.out.println("RTCM bytes received: " + bytes + " (frames started: " + frames + ")");
            }
        } catch (Exception e) {
            System.out.println("receiver stand-in: read ended: " + e.getMessage());
        }
    }
}
