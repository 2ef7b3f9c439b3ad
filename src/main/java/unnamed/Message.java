package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * write sends one type byte followed by that type's fields in a fixed order. Whatever reads the
 * stream must use the same order per type. An unknown type sends only its type byte.
 */
public final class Message 
{
/*------------------------------------------------------------------------
* 		Attributi
*------------------------------------------------------------------------*/
	// Attributi globali
	public byte type;							// Tipo di messaggio
	public byte flag;							// Flag
	// Attributi di identificazione
	public String name;							// Nome del client
	public String password;						// Password
	public String platform;						// Nome della piattaforma
	public int value;							// Valore generico (variabile)
	public short x;								// Posizione X
	public short y;								// Posizione Y
	public byte level;							// Livello
	public byte mode;							// Modalità
	public byte count;							// Contatore
	public byte maxCount;						// Valore massimo
	public int id;								// ID
	
	public BattlePayload payload; 					// Messaggio annidato

	public byte[] data;							// Informazioni contenute dentro il pacchetto

	/*------------------------------------------------------------------------
	** Descrip.: Costruttore
	** Input...: - type:	tipo di messaggio
	**------------------------------------------------------------------------*/
	public Message(byte type)
	{
		// maxCount starts at 100, and type 15 sends it unless the caller changes it.
		maxCount = 100;
		this.type = type;
	}

	/*------------------------------------------------------------------------
	** Descrip.: Scrive i dati del messaggio all'interno del stream (output)
	** Input...: - dataOut: strema di output da scrivere
	**			 - msg:		messaggio da scrivere
	**------------------------------------------------------------------------*/	
	public static void write(final DataOutputStream dataOut, final Message msg) throws IOException 
	{
		// Scrive il tipo
		dataOut.writeByte(msg.type);
		
		// Controlla il tipo di pacchetto
		switch(msg.type) 
		{
			case 0:
				// Scrive nome, password e piattaforma
				dataOut.writeUTF(msg.name);			
				dataOut.writeUTF(msg.password);
				dataOut.writeUTF(msg.platform);
				// Platform goes out twice. The first copy is the caller's value. The second is the
				// device's microedition.platform property, or "None" if the property is absent.
				// This also overwrites msg.platform. A null name, password or caller platform makes
				// writeUTF throw.
				msg.platform = System.getProperty("microedition.platform");
				dataOut.writeUTF(msg.platform != null?msg.platform:"None");
				break;
				
			case 2:
				// Coordinate
				dataOut.writeShort(msg.x);
				dataOut.writeShort(msg.y);
				break;						

			case 4:
				dataOut.writeByte(msg.flag);
				dataOut.writeInt(msg.value);
				// Posizione giocatore
				dataOut.writeShort(msg.x);
				dataOut.writeShort(msg.y);
				break;

			case 5:
				dataOut.writeByte(msg.flag);
				dataOut.writeByte(msg.level);
				dataOut.writeByte(msg.mode);
				break;

			case 6:
				// Scrive il messaggio annidato
				BattlePayload.write(dataOut, msg.payload);
				break;

			case 7:
				dataOut.writeUTF(msg.platform);
				break;
					
			case 8:
				dataOut.writeUTF(msg.name);
				dataOut.writeUTF(msg.platform);
				break;

			case 9:
				dataOut.writeInt(msg.value);
				break;

			// Types 10 and 11 share one layout.
			case 10:
			case 11:
				dataOut.writeInt(msg.value);
				dataOut.writeInt(msg.id);
				dataOut.writeByte(msg.mode);
				break;

			case 12:
				dataOut.writeInt(msg.id);
				dataOut.writeUTF(msg.name);
				break;

			case 13:
				// Scrive l'id
				dataOut.writeInt(msg.id);
				break;

			case 14:
				dataOut.writeInt(msg.id);
				break;

			case 15:
				dataOut.writeByte(msg.count);
				dataOut.writeByte(msg.maxCount);
				break;

			case 16:
				dataOut.writeInt(msg.value);
				dataOut.writeInt(msg.id);
				break;
				
			// The length prefix is 16 bits, so data must hold at most 65535 bytes for the prefix
			// to match the bytes written. A null data array throws.
			case 17:
				// Scrive la dimensione
				dataOut.writeShort(msg.data.length);
				// Scrive il byte array
				dataOut.write(msg.data, 0, msg.data.length);
				break;

			case 18:
				// Scrive nome, password, piattaforma e flag
				dataOut.writeUTF(msg.name);			
				dataOut.writeUTF(msg.password);
				dataOut.writeUTF(msg.platform);
				dataOut.writeByte(msg.flag);
				msg.platform = System.getProperty("microedition.platform");
				dataOut.writeUTF(msg.platform != null?msg.platform:"None");
				break;

			case 20:
				dataOut.writeByte(msg.flag);
				dataOut.writeInt(msg.value);
				break;

			case 23:
				dataOut.writeByte(msg.flag);
				dataOut.writeByte(msg.mode);
				break;

			default:
				break;
		}
		
		// A failed flush propagates to the caller, like a failed write above.
		dataOut.flush();
	}
}
