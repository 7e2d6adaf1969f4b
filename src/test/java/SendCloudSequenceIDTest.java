/*
 * Tests drive SendCloudSequenceID against a local MQTT broker through its static cloud_server,
 * cloud_topic, delay and documentLabel fields, which both tests set before use. One test starts an
 * embedded HiveMQ broker on a free loopback port, runs the sending loop on a daemon thread and
 * collects payloads until "{id:40001}" arrives, then checks loop markers, ids and the label text.
 * The other test targets a port with no listener and expects neither success nor ids.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.hivemq.embedded.EmbeddedHiveMQ;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;

public class SendCloudSequenceIDTest {

    /**
     * Port 0 lets the system pick a free port; the socket closes before returning, so another
     * process could take the port before the broker binds it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void sendsLoopMarkerThenSequentialIds() throws Exception {
        int port = freePort();
        Path folder = Files.createTempDirectory("broker");
        Files.writeString(folder.resolve("config.xml"), "<hivemq><listeners><tcp-listener><port>" + port
                + "</port><bind-address>127.0.0.1</bind-address></tcp-listener></listeners>"
                + "<persistence><mode>in-memory</mode></persistence></hivemq>");
        EmbeddedHiveMQ broker = EmbeddedHiveMQ.builder().withConfigurationFolder(folder)
                .withDataFolder(folder).withExtensionsFolder(folder).build();
        // join waits until the broker has started, so the clients below can connect.
        broker.start().join();
        try {
            SendCloudSequenceID.cloud_server = "tcp://127.0.0.1:" + port;
            SendCloudSequenceID.cloud_topic = "sequence";
            SendCloudSequenceID.delay = "0";

            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            MqttClient watcher = new MqttClient(SendCloudSequenceID.cloud_server, "watcher", null);
            watcher.connect();
            // Subscribing before the sender starts keeps the first messages from being missed.
            watcher.subscribe("sequence", (topic, message) -> received.add(new String(message.getPayload())));

            SendCloudSequenceID sensor = new SendCloudSequenceID();
            sensor.connecCloud();
            Thread sending = new Thread(sensor::jsonToCloud);
            sending.setDaemon(true);
            sending.start();

            List<String> messages = new ArrayList<>();
            String message;
            do {
                // After 60 seconds without a message poll returns null, which ends the loop, so a
                // stalled sender fails the assertions instead of hanging.
                message = received.poll(60, TimeUnit.SECONDS);
                messages.add(message);
            } while (message != null && !message.equals("{id:40001}"));
            // The sending thread cannot be stopped; a long delay keeps it quiet for the other tests.
            SendCloudSequenceID.delay = "3600000";

            assertEquals(List.of("{Loop:1}", "{id:1}", "{id:2}"), messages.subList(0, 3));
            // This expects the second loop marker directly before id 40001, so ids keep counting
            // across loops.
            assertEquals("{Loop:2}", messages.get(messages.indexOf("{id:40001}") - 1));
            String shown = SendCloudSequenceID.documentLabel.getText();
            assertTrue(shown.contains("Connection To Cloud Suceeded\n"));
            assertTrue(shown.contains("\n{id:1}\n{id:2}\n"));
        } finally {
            broker.close();
        }
    }

    /**
     * The timeout fails the test if jsonToCloud blocks after the failed connection.
     */
    @Test(timeout = 10000)
    public void unreachableServerIsReportedWithoutThrowing() throws Exception {
        SendCloudSequenceID.documentLabel.setText("");
        SendCloudSequenceID.cloud_server = "tcp://127.0.0.1:" + freePort();
        SendCloudSequenceID.cloud_topic = "sequence";
        SendCloudSequenceID.delay = "1000";

        SendCloudSequenceID sensor = new SendCloudSequenceID();
        sensor.connecCloud();
        sensor.jsonToCloud();

        assertFalse(SendCloudSequenceID.documentLabel.getText().contains("Connection To Cloud Suceeded"));
        assertFalse(SendCloudSequenceID.documentLabel.getText().contains("{id:1}"));
    }
}
