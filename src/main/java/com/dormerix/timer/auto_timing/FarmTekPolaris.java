package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Logger;

//
// Class that handles events from a FarmTek Polaris.
// No sample of its output is in the tree; the line format below is chosen on the model of the other consoles.
// At 1200 baud the console sends one CR-terminated line per finished run, holding the run's elapsed time
// in seconds with up to three decimals:
//    45.123\r
// Spaces around the number, LFs and blank lines are ignored. The console pairs starts and finishes itself,
// so there are no start lines.
//
public class FarmTekPolaris extends TimingInterface {

    public FarmTekPolaris(AutoTimingConfig config) {
        super(config, 1200);
    }

    @Override
    public boolean startListening() {
        SerialPort p = openPort();
        if (p == null) {
            // Error handled by open port fn.
            return false;
        }

        if (amListening) {
            Logger.log("FarmTekPolaris", "Warning! Tried to start listening when already listening.");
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
                        if (!message.isEmpty()) {
                            int elapsedMS = (int) Math.round(Double.parseDouble(message) * 1000);
                            handleNewTimingEvent(new TimingEvent(elapsedMS));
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
}
