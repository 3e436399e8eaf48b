package com.ai.ipu.nosql.stub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * Stand-in for a MongoDB server, which can't be installed here: mongo-java-server's in-memory
 * backend on 127.0.0.1. Its ismaster reply names a session timeout, so that the driver opens
 * sessions and transactions against it.
 */
public class MongoStandIn extends MemoryBackend {

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		Document reply = super.handleCommand(channel, databaseName, command, query);
		if (command.equalsIgnoreCase("ismaster") || command.equals("hello")) {
			reply.put("logicalSessionTimeoutMinutes", 30);
		}
		return reply;
	}

	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MongoStandIn());
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		start(port);
		System.out.println("MongoDB stand-in on 127.0.0.1:" + port + ", Ctrl+C stops it");
		Thread.currentThread().join();
	}
}
