// Stand-in for a MongoDB server, which no registry serves here: the served mongo-java-server with
// its memory backend on 127.0.0.1. It records TTL indexes but never expires documents.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
	}
}
