package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*------------------------------------------------------------------------
** Descrip.: Gestisce la generazione casuale di numeri
**------------------------------------------------------------------------*/
public final class SpriteRandom extends Random 
{
	/*------------------------------------------------------------------------
	** Descrip.: Gestisce la conversione delle trasformazioni
	**------------------------------------------------------------------------*/
	public final static int[] turnTable = { 0, 2, 5, 4, 3, 1, 6, 7 };
	
	// Istanza generazione casuale
	private static SpriteRandom shared = new SpriteRandom();	
	
	/*------------------------------------------------------------------------
	** Descrip.: Disegna una regione di un'immagine
	** Input...: - g:			contesto grafico
	**			 - img:			immagine da disegnare
	**			 - srcX:		coordinata X della regione
	**			 - srcY:		coordinata Y della regione
	**			 - wImg:		larghezza della regione
	**			 - hImg:		altezza della regione
	**			 - transform:	trasformazione
	**			 - x:			coordinata X
	**			 - y:			coordinata Y
	**------------------------------------------------------------------------*/
	public final static void drawRegion(final Graphics g, final Image img, final int srcX, final int srcY,
										final int wImg, final int hImg,
										final int transform, final int x, final int y) 
	{ g.drawRegion(img, srcX, srcY, wImg, hImg, transform, x, y, Graphics.TOP | Graphics.LEFT); }

	/*------------------------------------------------------------------------
	** Descrip.: Disegna una immagine specificando la posizione
	** Input...: - g:		contesto grafico
	**			 - img:		immagine da disegnare
	**			 - x:		coordinata X
	**			 - y:		coordinata Y
	**			 - anchor:	flag sull'ancoraggio
	**------------------------------------------------------------------------*/
	public final static void drawImage(final Graphics g, final Image image, final int x, final int y, final int anchor) 
	{ g.drawImage(image, x, y, anchor); }

	/*------------------------------------------------------------------------
	** Descrip.: Controlla se la trasformazione ha il bit 8 attivo
	** Input...: - transform: trasformazione richiesta
	** Output..: - TRUE se il bit e' attivo, FALSE altrimenti
	**------------------------------------------------------------------------*/
	public final static boolean isMirrored(final int transform)
	{ return((transform & 8) != 0); }

	/*------------------------------------------------------------------------
	** Descrip.: Ottiene la conversione della trasformazione del immagine
	** Input...: - transform: trasformazione desiderata
	** Output..: - Trasformazione convertita
	**------------------------------------------------------------------------*/
	public final static int mapTransform(final int transform)
	{ return turnTable[transform & 7]; }

	/*------------------------------------------------------------------------
	** Descrip.: Disegna un blocco RGB inserendo l'alpha
	** Input...: - g:			contesto grafico
	**			 - rgbData:		blocco RGB da disegnare
	**			 - x:			coordinata X
	**			 - y:			coordinata Y
	**			 - w:			larghezza blocco
	**			 - h:			altezza blocco
	**			 - processAlpha:applica la trasparenza
	**------------------------------------------------------------------------*/	
	public final static void drawRgbBlock(final Graphics g, final int[] rgbData,
											final int x, final int y,
											final int w, final int h, final boolean processAlpha)
	{ drawRgb(g, rgbData, 0, w, x, y, w, h, processAlpha ); }

	/*------------------------------------------------------------------------
	** Descrip.: Disegna una immagine array di dati RGB
	** Input...: - g:			contesto grafico
	**			 - rgbData:		blocco dati RGB da disegnare
	**			 - offset:		inizio della matrice
	**			 - scanlength:	differenza in termini di elementi tra una riga
	**			 				e la successiva nel RGB array
	**			 - x:			coordinata X
	**			 - y:			coordinata Y
	**			 - w:			larghezza blocco
	**			 - h:			altezza blocco
	**			 - processAlpha:applica la trasparenza
	**------------------------------------------------------------------------*/	
	public final static void drawRgb(final Graphics g, final int[] rgbData, final int offset,
									 final int scanlength, final int x, final int y,
									 final int w, final int h, final boolean processAlpha)
	{
		// Drawn as an image of the same pixels: MicroEmulator's drawRGB ignores the translation,
		// the clip and the alpha, and throws when the block passes the screen's edge.
		if (w <= 0 || h <= 0) return;
		final int[] block = new int[w * h];
		for (int row = 0; row < h; row++) System.arraycopy(rgbData, offset + row * scanlength, block, row * w, w);
		g.drawImage(Image.createRGBImage(block, w, h, processAlpha), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/*------------------------------------------------------------------------
	** Descrip.: Genera un numero casuale limitato
	** Input...: - limit:	limite massimo
	** Output..: - Valore casuale
	**------------------------------------------------------------------------*/	
	public final static int randomBelow(int limit)
	{
		// Controlla che il valore sia valido
		if (limit <= 0) throw new IllegalArgumentException("n must be positive");
		
		// Controlla se il limite e' potenza di 2
		if ((limit & -limit) == limit) return (int)(((long)limit * shared.next(31)) >> 31);
		
		// Genera raw fino al nuovo limite
		for (;;) 
		{
		    // next(31) yields a non-negative value in [0, 2^31). The power-of-two branch above
		    // keeps the high bits by multiplying and shifting right 31. For limit 8, that keeps
		    // the top 3 of the 31 random bits, which is unbiased. Other limits come through here.
		    // A plain modulo alone would favour small results, because 2^31 is not a multiple of
		    // limit. A limit of 0 or less is rejected before this point.
		    int bits		 = shared.next(31);	// Raw bits
		    // bits - residualLimit is the start of the limit-sized block that holds bits. Adding
		    // limit - 1 wraps negative only when that block runs past Integer.MAX_VALUE, which
		    // happens only for the last, incomplete block. Such draws are thrown away and redrawn,
		    // so every result from 0 to limit-1 is equally likely. Fewer than half of all draws
		    // can fall in that block, so the loop ends quickly.
		    int residualLimit= bits % limit;	// Risultato determinabile
		    
		    // Verifica se e' overflow
		    if ((bits - residualLimit + (limit - 1)) < 0) continue;
		    // Se non in overflow ritorna il limite residuo
		    return residualLimit;
		}		
	}
}
