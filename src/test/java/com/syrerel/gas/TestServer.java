package com.syrerel.gas;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Runs the app server stand-in (stubs/server/MiaServer.java) on a free loopback port, on a copy of its data. */
public class TestServer implements AutoCloseable {

	public final int port;
	public final File data;
	private final Process process;

	public TestServer() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		data = Files.createTempDirectory("miadata").toFile();
		Path from = new File("stubs/server/data").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		String java = System.getProperty("java.home") + "/bin/java";
		process = new ProcessBuilder(java, "stubs/server/MiaServer.java", "" + port, data.getPath())
				.redirectErrorStream(true).redirectOutput(new File(data, "server.log")).start();
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !process.isAlive()) {
					throw new IllegalStateException("server did not start", e);
				}
				Thread.sleep(200);
			}
		}
	}

	public String address() {
		return "127.0.0.1:" + port;
	}

	/** Replaces text in a data file; the server reads its data files at each request. */
	public void edit(String file, String from, String to) throws Exception {
		Path p = new File(data, file).toPath();
		Files.write(p, new String(Files.readAllBytes(p), "UTF-8").replace(from, to).getBytes("UTF-8"));
	}

	/** What the server printed so far. */
	public String log() throws Exception {
		return new String(Files.readAllBytes(new File(data, "server.log").toPath()), "UTF-8");
	}

	@Override
	public void close() throws InterruptedException {
		stop(process);
	}

	/** Ends a process and waits until it has ended, so that its port no longer answers. */
	static void stop(Process process) throws InterruptedException {
		process.destroy();
		if (!process.waitFor(10, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}
}
