package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The one connection to the game's server. send writes a Message; a reader thread decodes each
 * event the server sends and queues it for poll, which GameThread drains every frame. A link that
 * drops by itself (not through disconnect) queues a type 2 event, which sends a running game back
 * to the menu.
 */
public final class Network implements Runnable
{
	private static StreamConnection connection;
	private static DataInputStream in;
	private static DataOutputStream out;
	// the reader of the current link; a reader that is no longer current stops quietly
	private static Network reader;
	private static final Vector events = new Vector();

	/**
	 * Drops any old link and opens a new one. False when there is no url or no connection.
	 */
	public static boolean connect(String url)
	{
		disconnect();
		try
		{
			StreamConnection c = openConnection(url);
			if(c == null) return false;
			connection = c;
			in = c.openDataInputStream();
			out = c.openDataOutputStream();
			reader = new Network();
			new Thread(reader).start();
			return true;
		}
		catch(IOException e) { }
		catch(SecurityException e) { }
		disconnect();
		return false;
	}

	/**
	 * A plain two-way connection for one request (shard look-up, resource download); null for an
	 * empty url.
	 */
	public static StreamConnection openConnection(String url) throws IOException
	{
		if(url == null || url.length() == 0) return null;
		return (StreamConnection)Connector.open(url, Connector.READ_WRITE, true);
	}

	/**
	 * Does nothing while not connected. A failed write counts as a dropped link.
	 */
	public static void send(Message m)
	{
		DataOutputStream o = out;
		if(o == null) return;
		try
		{
			synchronized(o) { Message.write(o, m); }
		}
		catch(IOException e)
		{
			lost(reader);
		}
	}

	public void run()
	{
		DataInputStream i = in;
		try
		{
			while(true)
			{
				GameEvent e = GameEvent.read(i);
				synchronized(events)
				{
					if(reader != this) return;
					events.addElement(e);
				}
			}
		}
		catch(IOException e)
		{
			lost(this);
		}
	}

	private static void lost(Network link)
	{
		synchronized(events)
		{
			if(link == null || reader != link) return;
			disconnect();
			GameEvent e = new GameEvent();
			e.type = 2;
			events.addElement(e);
		}
	}

	public static boolean hasEvents()
	{
		return !events.isEmpty();
	}

	public static GameEvent poll()
	{
		synchronized(events)
		{
			if(events.isEmpty()) return null;
			GameEvent e = (GameEvent)events.firstElement();
			events.removeElementAt(0);
			return e;
		}
	}

	public static void clearPending()
	{
		synchronized(events) { events.removeAllElements(); }
	}

	public static void reset()
	{
		disconnect();
	}

	/**
	 * Closes the link, if any; its reader then ends without reporting a drop.
	 */
	public static void disconnect()
	{
		synchronized(events)
		{
			reader = null;
			try
			{
				if(in != null) in.close();
				if(out != null) out.close();
				if(connection != null) connection.close();
			}
			catch(IOException e) { }
			in = null;
			out = null;
			connection = null;
		}
	}

	/**
	 * The client always plays over the network; there is no offline mode.
	 */
	public static boolean isOffline()
	{
		return false;
	}
}
