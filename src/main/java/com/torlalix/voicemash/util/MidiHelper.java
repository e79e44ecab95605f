/*
 * Turns the first track of a MIDI sequence into timed note records and answers pitch-class and
 * time-window questions about them. getNoteFromSeq reads the resolution and tempo, pairs each Note
 * On with a later Note Off, and keeps the result in a static list that getNotesAtTime searches, so
 * it must run before any time query. Resolution and tempo are static too; getNoteFromSeq and
 * getTempoFromSeq set them, and noteOff uses them to convert durations.
 */
package com.torlalix.voicemash.util;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Various helper methods for MIDI.
 */
public class MidiHelper 
{
	private static int ppq = 480; // Default pulse per quarter, the MIDI resolution
	private static int tempo = 120; // Default tempo
	/**
	 * The same list object is returned by getNoteFromSeq and read by getNotesAtTime; each
	 * getNoteFromSeq call replaces it.
	 */
	private static ArrayList<MidiNote> notes = null;
	public static double timeSpanLeadingFromNow = 1.0 / 24;
	public static double timeSpanTralingFromNow = 1.0 / 24;
	
	public static List<MidiNote> getNoteFromSeq (Sequence seq)
	{
		Track track[] = seq.getTracks();
		
		Track t = track[0];
		
		notes = new ArrayList<MidiNote>();
		ppq = seq.getResolution();
		tempo = MidiHelper.getTempoFromSeq (seq);
		
		for (int i = 0; i < eventCount (t); i++) 
		{
			MidiEvent  evt = t.get(i);
			MidiMessage message = evt.getMessage();
			if (message instanceof ShortMessage) 
			{
				ShortMessage sm = (ShortMessage) message;
				if ((sm.getStatus() & 0xF0) == ShortMessage.NOTE_ON) // check if NOTE ON message
				{
					// Velocity 0 closes a note; a Note On for note number 0 with nonzero velocity
					// matches neither branch and is dropped.
					if (sm.getData2() > 0 && sm.getData1() > 0) 
					{
						// Note On
						MidiNote note = new MidiNote (sm.getChannel(), sm.getData2(), sm.getData1(), 0, evt.getTick());					
						note.setTimeStampInMS (MidiHelper.ticksToMilliseconds (note.getTimeStamp (), tempo, ppq));					
						notes.add (note);
					}
					else if (sm.getData2() == 0) 
					{
						// Note off, NOTE ON message with velocity = 0
						noteOff( sm.getChannel(), sm.getData1(), evt.getTick());
					}
				}
				else 
					if ((sm.getStatus() & 0xF0) == ShortMessage.NOTE_OFF) // check if NOTE OFF message
				{
					// Note Off
					noteOff( sm.getChannel(), sm.getData1(), evt.getTick());
				}
				
			}
		}
		
		return notes;
	}
	
	public static String getNoteMaskFromMidiNotes (List<MidiNote> midNotes)
	{
		StringBuilder mask = new StringBuilder();
		
		TreeSet<Integer>  noteSet  = new TreeSet<Integer> () ;
		
		for (MidiHelper.MidiNote note : midNotes)
		{
			if(note.getNote () == 0)
			{
				continue;
			}
			// Keeps only the pitch class, so 60 and 72 both mark position 0; notes 60 and 64 give
			// "100010000000".
			noteSet.add (note.getNote () % 12);
		}	
		
		for (int i = 0; i < 12; i++)
		{
			if (noteSet.contains (i))
			{
				mask.append ("1");
			}
			else
			{
				mask.append ("0");
			}
		}
		
		// With no usable notes every pitch class is allowed rather than none.
		if (!mask.toString ().contains ("1"))	
		{	
			return "111111111111";
		}
		return mask.toString ();
	}
	
	public static List<MidiNote> getNotesAtTime (double currentTimeStamp)
	{
		List<MidiNote> notesatTime = new ArrayList<MidiNote>(5);
		for (MidiNote m : notes)
		{
			double  durationAMS = m.getDurationInMS ();
				
			// A note matches while the time lies from its start minus the leading span to its end
			// plus the trailing span, all in milliseconds.
			if (((m.getTimeStampInMS () + durationAMS + timeSpanTralingFromNow >= currentTimeStamp) && (m.getTimeStampInMS () - timeSpanLeadingFromNow <= currentTimeStamp)))
				
			{
				notesatTime.add (m);
				
				// At most two notes are returned.
				if(notesatTime.size () >= 2){
					break;
				}
			}
			
			// Notes are in track order, so once a note starts after the first match has ended, no
			// later note can overlap that match.
			if (notesatTime.size () > 0)
			{
				MidiNote n = notesatTime.get (0);
				
				if (m.getTimeStampInMS () > n.getTimeStampInMS () + n.getDurationInMS ())
				{
					break;
				}
			}
		}
		
		return notesatTime;		
	}
	
	public static int getRealnotemaskfromATMSKString (String input, int shift)
	{	
		int number = 0;

		try {
			// Reversing makes the first character the lowest bit; text that is not binary gives
			// all 12 bits set.
			number = Integer.parseInt(new StringBuilder(input).reverse().toString(), 2);
		} catch (Exception e) {
			return 0x00000fff;
		}

		// Repeating the 12 bits above themselves turns a shift into a rotation within 12 bits.
		int notemask = (number << 12) + (number);

		if (shift > 0) {
			// Input "100000000000" is 1; shift 2 gives 4097 << 2 = 16388, masked to 0x4000, then
			// 4, so bit 0 moves to bit 2.
			return ((notemask << shift) & 0x00fff000) >> 12;
		} else if (shift < 0) {
			// Same input with shift -2 gives 4097 >> 2 = 1024, so bit 0 wraps round to bit 10.
			return (notemask >> (-shift) & 0x00000fff);
		}

		return number;
	}
	
	public static int getTempoFromSeq (Sequence seq)
	{
		Track track[] = seq.getTracks();
		Track t = track[0];
		
		ppq = seq.getResolution();
		
		for (int i = 0; i < eventCount (t); i++) 
		{
	        MidiEvent  evt = t.get(i);
	        MidiMessage message = evt.getMessage();
	          
	        if (!(message instanceof MetaMessage))
	        {
	        	continue;
	        }
	        
	    	int length = message.getLength();
	    	
	    	// The first 6-byte tempo message decides the result; with none the tempo is 120.
	    	if(length == 6)
	    	{
	    		MetaMessage mmessage = (MetaMessage) message;
	    		byte[] abData = mmessage.getMessage();
	    		
	    		// A tempo meta event is FF 51 03 followed by three bytes of microseconds per
	    		// quarter note, most significant first.
	    		if(abData != null && (abData[1] & 0xff) == 81 && (abData[2] == 3)) // its tempo
	    		{
	    			int t1 = (int) (((int)(abData[5] & 0xff)) | (((int)(abData[4] & 0xff)) << 8 ));
        			int t2 = (int) (((int)(abData[3] & 0xff)) << 16);	
        				
        			// 500000 microseconds per quarter gives 60000000 / 500000 = 120 beats per
        			// minute.
        			tempo = 60000000 / (t1 | t2);
        			return tempo;
	    		}
	    		else
	    		{
	    			continue;
	    		}
	    	}
		}	
		
		return 120;
	
	}
	public static double ticksToMilliseconds (long ticks, int tempo, int ppq)
	{ 
		// Assumes one tempo for the whole track; 960 ticks at 120 bpm and 480 ppq give 960 * 60000
		// / 57600 = 1000 ms.
		return ticks * 60000.0 / (tempo * ppq);
	}
	
	// Number of events in the track, read under the track's event list lock
	private static int eventCount (Track track)
	{
		return track.size();
	}
	
	private static void noteOff (int channel, int note, long timeStamp)
	{
		// Searching from the end closes the most recent open note (duration still 0) on that
		// channel and pitch; an unmatched Note Off changes nothing.
		for (int i = notes.size() - 1; i >= 0; i--)
		{		
			MidiNote m = notes.get (i);
			if (m.getChannel () == channel && m.getNote () == note && m.getDuration () == 0)
			{
				m.noteOff (timeStamp);
				m.setDurationInMS (MidiHelper.ticksToMilliseconds (m.getDuration (), tempo, ppq));
				return; 
			}
		}
	}
	
	/**
	 * Holds one note in ticks plus millisecond copies filled in by MidiHelper; duration stays 0
	 * until noteOff is called.
	 */
	public static class MidiNote
	{
		private int channel;
		private int velocity;
		private int note;
		private int duration;
		private long timeStamp;
		private double timeStampInMS;
		private double durationInMS;
		
		public MidiNote (final int channel, final int velocity, final int note, final int duration, final long timeStamp)
		{
			this.channel =  channel;
			this.velocity = velocity;
			this.note =     note; 
			this.duration = duration; 			
			this.timeStamp= timeStamp;
		}
		
		public int getChannel()
		{
			return channel;
		}
		public int getDuration()
		{
			return duration;
		}
		public double getDurationInMS()
		{
			return durationInMS;
		}
		public int getNote()
		{
			return note;
		}
		public long getTimeStamp()
		{
			return timeStamp;
		}
		
		public double getTimeStampInMS ()
		{
			return timeStampInMS;
		}
		
		public int getVelocity()
		{
			return velocity;
		}
		public void noteOff (long timeStamp)
		{
			// Duration in ticks is the Note Off tick minus the start tick, narrowed to int.
			duration = (int) (timeStamp - this.timeStamp);
		}
		public void setChannel(int channel)
		{
			this.channel = channel;
		}
		public void setDuration(int duration)
		{
			this.duration = duration;
		}
		public void setDurationInMS(double durationInMS)
		{
			this.durationInMS = durationInMS;
		}
		public void setNote(int note)
		{
			this.note = note;
		}
		public void setTimeStamp(long timeStamp)
		{
			this.timeStamp = timeStamp;
		}	
		
		public void setTimeStampInMS(double timeStampInMS)
		{
			this.timeStampInMS = timeStampInMS;
		}
		
		public void setVelocity(int velocity)
		{
			this.velocity = velocity;
		}		
	}
}
