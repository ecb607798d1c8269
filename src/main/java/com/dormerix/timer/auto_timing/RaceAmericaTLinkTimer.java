/*
 * Reads carriage-return-terminated lines from a serial timing device, where A followed by a number
 * marks a start and B followed by a number marks a finish. A start number is queued, and a finish
 * subtracts the oldest queued start and reports the difference as elapsed milliseconds. Both kinds
 * are debounced on arrival time, and lines with any other prefix are discarded.
 */
package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

//
// Class that handles events from an RaceAmericaTLinkTimer.
//
public class RaceAmericaTLinkTimer extends TimingInterface {

    /**
     * Start numbers as sent by the device, oldest first.
     */
    private final LinkedList<Long> startTimes = new LinkedList<>();
    /**
     * Arrival times on the local clock, used only for debounce.
     */
    private long lastStartMS = 0;
    private long lastFinishMS = 0;

    public RaceAmericaTLinkTimer(AutoTimingConfig config) {
        super(config, 9600);
    }

    @Override
    public boolean startListening() {
        // The port is opened before the already-listening check; null means openPort already
        // reported the failure.
        SerialPort p = openPort();
        if (p == null) {
            // Error handled by open port fn.
            return false;
        }

        if (amListening) {
            Logger.log("RaceAmericaTLinkTimer", "Warning! Tried to start listening when already listening.");
            return true;
        }

        p.addDataListener(new SerialPortDataListener() {
            // Persists across data events so a partial line is joined with later bytes until its
            // CR.
            final List<Byte> bytes = new ArrayList<>();

            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }
            @Override
            public void serialEvent(SerialPortEvent event) {
                if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                    handleClosed();
                    return;
                }

                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                    return;
                }

                try {
                    byte[] newData = new byte[p.bytesAvailable()];
                    int read = p.readBytes(newData, newData.length);

                    for (int i = 0; i < read; i++) {
                        bytes.add(newData[i]);

                        // Process the message on a CR.
                        if (newData[i] == 0x0D) {
                            byte[] asBytes = new byte[bytes.size()];
                            for (int j = 0; j < bytes.size(); j++) {
                                asBytes[j] = bytes.get(j);
                            }

                            // Strip out spurious \r.
                            String message = new String(asBytes).replaceAll("\\r", "").trim();
                            // A lone CR, or one directly after another, yields an empty message
                            // and is skipped.
                            if (message.isEmpty()) {
                                // Ignore
                                bytes.clear();
                                continue;
                            }

                            long nowMS = System.currentTimeMillis();

                            // Every non-empty line is printed to standard output.
                            System.out.println("GOT MESSAGE " + message);

                            if (message.startsWith("A")) {
                                // Start time - first check debounce.
                                if (config.debounceTimeMS != null && config.debounceTimeMS > (nowMS - lastStartMS)) {
                                    // Too short - ignore.
                                    handleMessage("Extra start ignored - less than debounce.");
                                } else {
                                    // replace removes every A, so A12345 parses as 12345; a value
                                    // outside int range throws and the outer catch clears the
                                    // buffer.
                                    long startTime = Integer.parseInt(message.replace("A", ""));
                                    startTimes.add(startTime);
                                    lastStartMS = nowMS;
                                }
                            } else if (message.startsWith("B")) {
                                // Finish time. First check debounce.
                                if (config.debounceTimeMS != null && config.debounceTimeMS > (nowMS - lastFinishMS)) {
                                    // Too short - ignore.
                                    handleMessage("Extra finish ignored - less than debounce.");
                                } else {
                                    try {
                                        // pop throws NoSuchElementException on an empty queue,
                                        // handled below as a finish with no start. Example: A1000
                                        // then B6500 report 5,500. No minimum time is checked
                                        // here.
                                        Long startTime = startTimes.pop();
                                        int elapsedMS = (int) (Integer.parseInt(message.replace("B", "")) - startTime);
                                        handleNewTimingEvent(new TimingEvent(elapsedMS));
                                    } catch (NoSuchElementException e) {
                                        handleMessage("Finish ignored - no corresponding start.");
                                    }
                                    // Set for every finish past debounce, including one that found
                                    // no start.
                                    lastFinishMS = nowMS;
                                }
                            }

                            // Lines with other prefixes are discarded here.
                            bytes.clear();

                            // Done with this message; any further bytes read belong to the next one.
                            continue;
                        }
                    }
                } catch (Throwable e) {
                    // Parse errors clear the partial line; bytes later in the same read are lost
                    // too because the loop has been left.
                    e.printStackTrace();
                    bytes.clear();
                }
            }
        });

        amListening = true;
        return true;
    }
}
