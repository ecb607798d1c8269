/*
 * Reads fixed-layout lines from a serial timing device and turns them into elapsed times. Bytes
 * are gathered in a buffer until a carriage return, then a line starting with R is cut at fixed
 * columns into a reading number and a device date and time. Reading number 000000 queues a start;
 * any other reading is a finish paired with the oldest queued start, subject to debounce and a
 * minimum time, and reported through handleNewTimingEvent.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Logger;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

//
// Class that handles events from an MicroGateRTPro.
//
public class MicroGateRTPro extends TimingInterface {

    /**
     * Device times of queued starts in epoch ms, oldest first; a finish uses the first.
     */
    private final LinkedList<Long> startTimes = new LinkedList<>();
    /**
     * Arrival times on the local clock of the last accepted start and finish, used only for
     * debounce.
     */
    private long lastStartMS = 0;
    private long lastFinishMS = 0;

    public MicroGateRTPro(AutoTimingConfig config) {
        super(config, 2400);
    }

    /**
     * The port is opened before the already-listening check; null means openPort failed and has
     * already reported it. Returns true once the listener is attached.
     */
    @Override
    public boolean startListening() {
        SerialPort p = openPort();
        if (p == null) {
            // Error handled by open port fn.
            return false;
        }

        if (amListening) {
            Logger.log("MicroGateRTPro", "Warning! Tried to start listening when already listening.");
            return true;
        }

        p.addDataListener(new SerialPortDataListener() {
            // Lives as long as the listener, so a line split across several data events is
            // reassembled before its CR arrives.
            final List<Byte> bytes = new ArrayList<>(20);

            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }
            @Override
            public void serialEvent(SerialPortEvent event) {
                // A disconnect goes to handleClosed and no data is read.
                if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                    handleClosed();
                    return;
                }

                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                    return;
                }

                try {
                    // Reads whatever is available right now; only the bytes actually read are
                    // scanned.
                    byte[] newData = new byte[p.bytesAvailable()];
                    int read = p.readBytes(newData, newData.length);

                    for (int i = 0; i < read; i++) {
                        bytes.add(newData[i]);

                        // Process the message on a CR.
                        // Sample reading for the RT-PRO in "TCP#" mode:
                        // R 00 00 00 000000^ 1 1652     17:23:56.10231805242024000000                              \r
                        //^^ ---- DIVA Number
                        //   ^^ -- Input1
                        //      ^^ ---- Check Sum
                        //          ^^^^^^ ------- Reading Number (first is 000000)
                        //                 ^^^^ -------- Timing (always 1)
                        //                      ^^^^ --- Two wheel spacing measurement
                        //                           ^ - Spacer
                        //                            ^^^^^^^^^^^^ ---------- Date and time.
                        //                                        ^ ---------- The rest is spaces.
                        if (newData[i] == 0x0D) {
                            byte[] asBytes = new byte[bytes.size()];
                            for (int j = 0; j < bytes.size(); j++) {
                                asBytes[j] = bytes.get(j);
                            }

                            // Decoded with the platform default charset; trim removes the CR and
                            // padding, so the column positions below count from the R.
                            String message = new String(asBytes).trim();
                            if (message.startsWith("R")) {
                                // Get the various pieces after "R", in order of the list above.
                                String readingNumber = message.substring(11, 17);
                                String time = message.substring(30, 45); // 17:23:56.102318
                                String date = message.substring(45, 53); // 05242024, month first

                                int hour = Integer.parseInt(time.substring(0, 2));
                                int minute = Integer.parseInt(time.substring(3, 5));
                                int second = Integer.parseInt(time.substring(6, 8));
                                // Only the first four fractional digits are used: 102318 gives
                                // 1023, which becomes 0.1023 s, that is 102,300,000 ns.
                                int partialSecond = Integer.parseInt(time.substring(9, 13));

                                int day = Integer.parseInt(date.substring(2, 4));
                                // The date is month first: 05242024 gives month 5, day 24, year
                                // 2024.
                                int month = Integer.parseInt(date.substring(0, 2));
                                int year = Integer.parseInt(date.substring(4, 8));

                                // Construct the date and time.
                                LocalDateTime dateTime = LocalDateTime.of(
                                        year, month, day,
                                        hour, minute, second,
                                        (int) ((partialSecond / 10000.0) * 1_000_000_000)
                                );
                                // Reading the device clock as UTC does not affect elapsed times,
                                // because start and finish go through the same conversion and the
                                // offset cancels in the subtraction.
                                Instant instant = dateTime.toInstant(ZoneOffset.UTC);
                                long epochMilli = instant.toEpochMilli();
                                // Debounce below uses this arrival time, not the device timestamp.
                                long nowMS = System.currentTimeMillis();

                                if (readingNumber.equals("000000")) {
                                    // Add start. First check debounce.
                                    if (config.debounceTimeMS != null && config.debounceTimeMS > (nowMS - lastStartMS)) {
                                        // Too short - ignore.
                                        handleMessage("Extra start ignored - less than debounce.");
                                    } else {
                                        startTimes.add(epochMilli);
                                        lastStartMS = nowMS;
                                    }
                                } else {
                                    // Finish time. First check debounce.
                                    if (config.debounceTimeMS != null && config.debounceTimeMS > (nowMS - lastFinishMS)) {
                                        // Too short - ignore.
                                        handleMessage("Extra finish ignored - less than debounce.");
                                    } else {
                                        try {
                                            Long startTime = startTimes.peekFirst();

                                            if (startTime == null) {
                                                handleMessage("Finish ignored - no corresponding start.");
                                            } else {
                                                // Example: a start at 17:23:56.102 and a finish at
                                                // 17:24:41.350 give 45,248 ms.
                                                int elapsedMS = (int) (epochMilli - startTime);

                                                // Check min time.
                                                if (config.minTimeMS != null && config.minTimeMS > elapsedMS) {
                                                    // Too short - ignore.
                                                    handleMessage("Finish ignored - less than min time.");
                                                } else {
                                                    startTimes.pop();
                                                    handleNewTimingEvent(new TimingEvent(elapsedMS));
                                                }
                                            }
                                        } catch (NoSuchElementException e) {
                                            handleMessage("Finish ignored - no corresponding start.");
                                        }
                                        // Set for every finish that passes debounce, even one then
                                        // ignored for having no start or being under the minimum
                                        // time.
                                        lastFinishMS = nowMS;
                                    }
                                }
                            }

                            // Lines that do not start with R are discarded here as well.
                            bytes.clear();

                            // Done with this message; any further bytes read belong to the next one.
                            continue;
                        }
                    }
                } catch (Throwable e) {
                    // Parse errors land here; the buffer is cleared, and bytes later in the same
                    // read are lost too because the loop has been left.
                    e.printStackTrace();
                    bytes.clear();
                }
            }
        });

        amListening = true;
        return true;
    }
}
