package com.galletro.mf.remote.discovery;

import com.galletro.common.log.ProLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Multicast discovery of containers. run() announces this broker as alive every interval and hands
 * each announcement of another broker to the listener. An announcement is one UTF-8 datagram of
 * five lines: "alive" or "dead", the sender's uuid, broker name, broker URI and time to live (ms).
 * When the broker URI's host is a specific address, the agent sends and joins only on that
 * address's network interface.
 */
public class AMQDiscoveryAgent implements Runnable {
	private static final String ALIVE = "alive";
	private static final String DEAD = "dead";

	private final String brokerName;
	private final URI brokerURI;
	private final UUID uuid;
	private final InetSocketAddress group;
	private final long interval;
	private final IRemoteAdminServerDiscoveryListener listener;
	private final MulticastSocket socket;
	private final CountDownLatch stopped = new CountDownLatch(1);
	private volatile boolean running = true;

	public AMQDiscoveryAgent(String brokerName, URI brokerURI, UUID uuid, String address, int port, long interval,
			IRemoteAdminServerDiscoveryListener listener) throws IOException {
		this.brokerName = brokerName;
		this.brokerURI = brokerURI;
		this.uuid = uuid;
		this.group = new InetSocketAddress(InetAddress.getByName(address), port);
		this.interval = interval;
		this.listener = listener;

		NetworkInterface networkInterface = null;
		InetAddress host = InetAddress.getByName(brokerURI.getHost());
		socket = new MulticastSocket(port);
		if (!host.isAnyLocalAddress()) {
			networkInterface = NetworkInterface.getByInetAddress(host);
			socket.setNetworkInterface(networkInterface);
		}
		socket.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
		socket.setTimeToLive(1);
		socket.joinGroup(group, networkInterface);
		socket.setSoTimeout((int) Math.max(1, Math.min(interval, 500)));
	}

	@Override
	public void run() {
		byte[] buffer = new byte[4096];
		long nextAnnouncement = 0;
		try {
			while (running) {
				if (System.currentTimeMillis() >= nextAnnouncement) {
					send(ALIVE);
					nextAnnouncement = System.currentTimeMillis() + interval;
				}
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException timeout) {
					continue;
				}
				received(new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8));
			}
		} catch (IOException ex) {
			if (running) {
				ProLog.logX(ex, "Discovery on " + group + " stopped.");
			}
		} finally {
			socket.close();
			stopped.countDown();
		}
	}

	private void received(String announcement) {
		String[] lines = announcement.split("\n");
		if (lines.length != 5 || uuid.toString().equals(lines[1])) {
			return;
		}
		try {
			listener.processEvent(new AMQDiscoveryEvent(ALIVE.equals(lines[0]), lines[2], lines[3], Long.parseLong(lines[4])));
		} catch (NumberFormatException ex) {
			ProLog.logd("ActiveMQS", 3, "Discarded discovery announcement " + announcement);
		}
	}

	private void send(String state) throws IOException {
		String announcement = state + "\n" + uuid + "\n" + brokerName + "\n" + brokerURI + "\n" + (3 * interval);
		byte[] data = announcement.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(data, data.length, group));
	}

	/**
	 * Announces this broker gone.
	 */
	public void sendDead() {
		try {
			send(DEAD);
		} catch (IOException ex) {
			ProLog.logX(ex, "Failed to announce " + brokerName + " gone.");
		}
	}

	/**
	 * Ends the loop of run() and closes the socket.
	 */
	public void shutdown() {
		running = false;
		socket.close();
	}

	public void waitForShutdown(long millis) throws InterruptedException {
		stopped.await(millis, TimeUnit.MILLISECONDS);
	}
}
