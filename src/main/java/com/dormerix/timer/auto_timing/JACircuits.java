package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Logger;

import java.time.LocalTime;
import java.util.LinkedList;

//
// Class that handles events from a JA Circuits timer.
// No sample of its output is in the tree; the line format below is chosen on the model of the other consoles.
// At 9600 baud the console sends one CR-terminated line each time an eye is tripped, holding the time of day
// on the console's clock, led by S for the start eye and F for the finish eye:
//    S 17:23:56.102\r
//    F 17:24:41.225\r
// A finish is paired with the oldest start not yet finished (cars finish in the order they start).
// LFs and blank lines are ignored.
//
public class JACircuits extends TimingInterface {

    private final LinkedList<Long> startTimes = new LinkedList<>();

    public JACircuits(AutoTimingConfig config) {
        super(config, 9600);
    }

    @Override
    public boolean startListening() {
        SerialPort p = openPort();
        if (p == null) {
            // Error handled by open port fn.
            return false;
        }

        if (amListening) {
            Logger.log("JACircuits", "Warning! Tried to start listening when already listening.");
            return true;
        }

        p.addDataListener(new SerialPortDataListener() {
            final StringBuilder line = new StringBuilder();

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
                        // Process the message on a CR.
                        if (newData[i] != 0x0D) {
                            line.append((char) newData[i]);
                            continue;
                        }

                        String message = line.toString().trim();
                        line.setLength(0);
                        if (message.startsWith("S")) {
                            startTimes.add(toMS(message));
                        } else if (message.startsWith("F")) {
                            Long startTime = startTimes.poll();
                            if (startTime == null) {
                                handleMessage("Finish ignored - no corresponding start.");
                            } else {
                                handleNewTimingEvent(new TimingEvent((int) (toMS(message) - startTime)));
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    line.setLength(0);
                }
            }
        });

        amListening = true;
        return true;
    }

    // Milliseconds since midnight of the time after the S/F letter.
    private static long toMS(String message) {
        return LocalTime.parse(message.substring(1).trim()).toNanoOfDay() / 1_000_000;
    }
}
