/*
 * Plays a chosen list of audio files and draws their left channel against their right as a
 * connected XY trace on an RTplot. playFile reads the stream in chunks into the shared abData,
 * hands each chunk over by setting dStart to 0, and writes it to the sound line. plotThread then
 * steps dStart through the chunk one frame at a time up to nBytesRead, converts samples with
 * getWord and passes points to put, which draws a segment from the previous point. The Swing
 * controls only set shared fields (pState, trackIndex, autoRange, frameStep, useAvg), which the
 * read loop and the plot thread poll. main repeats a file chooser and feeds each returned index
 * back into playFile.
 */
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class aStereoScope extends JFrame {
	
	/**
	 * Set by the UI listeners and polled by the read loop in playFile; PLAY and PAUSE toggle,
	 * while NEXT and STOP end the current track.
	 */
	public enum playState {PLAY, PAUSE, NEXT, STOP};
	private int trackIndex;//file array index
	private boolean isLast; 

	private int BUFFER_SIZE=128000;
	/**
	 * Shared chunk buffer: playFile reads into it and the plot thread takes samples from it.
	 */
	private byte abData[]=new byte[BUFFER_SIZE];
	/**
	 * Count of valid bytes in abData, or -1 at end of stream; the plot thread uses it as its stop
	 * bound.
	 */
	private volatile int nBytesRead;
	private int sampleBytes, numChannels, bytesPerFrame;
	private double lastX, lastY;
	/**
	 * True once a previous point exists, so that put draws a segment from it.
	 */
	private Boolean init=false;
	/**
	 * Offset of the next frame the plot thread will read. playFile resets it to 0 after each read
	 * to hand over the new chunk, and it also serves as the measure of the plot thread's progress.
	 */
	private volatile int dStart;
	private Boolean resizable=false;
	private Boolean useAvg=true; // use averaging between plot points
	private int frameStep=1;   // step between data plot points
	/**
	 * Factor from raw sample value to plot units: 0.002 times the Scale spinner value.
	 */
	private double autoRange=0.002;
	private playState pState=playState.PLAY;
	private JComboBox uiTrack=new JComboBox();
	private JButton uiPausePlay=new JButton("",new playControlIcon(playControlIcon.Icon.PAUSE));
	private JButton uiNext=new JButton("",new playControlIcon(playControlIcon.Icon.NEXT));
	private JButton uiStop=new JButton("",new playControlIcon(playControlIcon.Icon.STOP));
	private JToggleButton uiAvg=new JToggleButton("AVG",useAvg);
	private JLabel uiRangeLabel=new JLabel(" Scale: ");
	private JSpinner uiRange=new JSpinner(new SpinnerListModel(new Double[]{.25,.5,.75,1.,1.25,1.5,2.,2.5,3.,4.,5.,7.5,10.,15.}));
	private JLabel uiFramesLabel=new JLabel("    Frames: ");	
	private JSpinner uiFrames=new JSpinner(new SpinnerNumberModel(frameStep,1,40,1));
	private JLabel uiDisBufLabel=new JLabel("      Buffer: ");	
	private JProgressBar uiDisBufProgress=new JProgressBar();

	private RTplot rtPlot;

	// plotThread consumes audio data into the plot object
	public class plotThread implements Runnable {
		@Override
		public void run() {
			while (true) {
				// A pass starts only when a fresh chunk has been handed over and the data has at
				// least two channels, so mono input is never sampled here.
				if ((dStart==0) && (numChannels >= 2)) {
					double sL, sR;
					double sLsum=0;
					double sRsum=0;
					int dLast=dStart;
					int cnt=0;
					while (dStart < nBytesRead) {
						sL=getWord(abData, dStart, sampleBytes, autoRange);
						// The left sample sits at the frame start and the right sample directly
						// after it.
						sR=getWord(abData, dStart+sampleBytes, sampleBytes, autoRange);
						// accumulate for avg
						sLsum+=sL;
						sRsum+=sR;
						cnt++;
						// One point is plotted per frameStep frames: with frameStep 3 and left
						// samples 10, 20, 30 the point uses 20 with averaging and 30 without.
						if (cnt >= frameStep) {
							if ((cnt > 1) && useAvg) {
								sL=sLsum/cnt;
								sR=sRsum/cnt;
							} 
							// dStart went backwards, so playFile handed over a new chunk during
							// this pass; clearing init keeps the next point from joining a
							// position in the old data.
							if (dLast>dStart) {
								init=false;
							}
							dLast=dStart;
							put(sL, sR);
							cnt=0;
							sLsum=0;
							sRsum=0;
						} 
						dStart+=bytesPerFrame;
					}
				} else  Thread.yield();
			}
		}
	}

	private plotThread pThread = new plotThread(); 
	private Thread thread=new Thread(pThread);

	private void showAboutDialog() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null,
						"Designed, developed & written by\n" +
						"Jane Doe <jane.doe@mail.example>",
						"Audio StereoScope version 1.2",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}	

	// initialize window, plot, controls
	public aStereoScope(double scaleX, double scaleY) {
		Container app=getContentPane();
		app.setLayout(new BoxLayout(app, BoxLayout.Y_AXIS));
		rtPlot=new RTplot(580,580, scaleX, scaleY);
		setTitle("Audio Stereo Scope 1.2");
		setSize(600, 640);
		uiTrack.setPreferredSize(new Dimension(375,uiTrack.getPreferredSize().height));
		uiTrack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Choosing a track ends the current one with NEXT, and playFile then returns the
				// chosen index.
				trackIndex = uiTrack.getSelectedIndex();
				pState = playState.NEXT;
			}
		});
		uiPausePlay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (pState == playState.PLAY) {
					pState = playState.PAUSE;
					uiPausePlay.setIcon(new playControlIcon(playControlIcon.Icon.PLAY));
				} else {
					pState = playState.PLAY;
					uiPausePlay.setIcon(new playControlIcon(playControlIcon.Icon.PAUSE));
				}
			}
		});
		uiNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// playFile returns this incremented index as the next track to play.
				pState = playState.NEXT;
				++trackIndex;
			}
		});
		uiStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pState = playState.STOP;
			}
		});
		uiAvg.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ev) {
				useAvg=(ev.getStateChange() == ItemEvent.SELECTED);
			}
		});
		uiRange.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// A spinner value of 2.5 gives 0.005, which draws the trace 2.5 times larger.
				autoRange=0.002*(Double) uiRange.getValue();
			}
		});
		uiFrames.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				frameStep = (int)uiFrames.getValue();
				// Guards against a step of 0.
				if (frameStep == 0) frameStep=1;
			}
		});
		JFormattedTextField ftf = ((JSpinner.DefaultEditor)uiRange.getEditor()).getTextField();
		ftf.setColumns(3);
		// Set after the listener is attached, so autoRange is computed from it as 0.002.
		uiRange.setValue(1.0);
		
		uiDisBufLabel.setLabelFor(uiDisBufProgress);
		uiDisBufProgress.setStringPainted(true);
		
		JPanel ctrlPanel=new JPanel();
		ctrlPanel.setPreferredSize(new Dimension(550, 70));
		ctrlPanel.setBorder(BorderFactory.createEmptyBorder(1,2,2,2));
		ctrlPanel.add(uiTrack);
		ctrlPanel.add(uiPausePlay);
		ctrlPanel.add(uiNext);
		ctrlPanel.add(uiStop);
		ctrlPanel.add(uiRangeLabel);
		ctrlPanel.add(uiRange);
		ctrlPanel.add(uiFramesLabel);
		ctrlPanel.add(uiFrames);
		ctrlPanel.add(uiAvg);
		Container box=Box.createHorizontalBox();
		box.add(uiDisBufLabel);
		box.add(uiDisBufProgress);
		ctrlPanel.add(box);
		app.add(rtPlot);
		app.add(ctrlPanel);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setLocationRelativeTo(null);
		pack();

		JMenuBar menubar=new JMenuBar();
		JMenu help=new JMenu("Help");
		JMenuItem about=new JMenuItem("About AudioStereoScope");
		JMenuItem instructions=new JMenuItem("Instructions");
		help.add(instructions);
		help.add(about);
		menubar.add(help);
		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showAboutDialog();
			}
		});
		instructions.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showInstructions();
			}
		});
		setJMenuBar(menubar);
		menubar.setVisible(true);
		setVisible(true);
	}

	public void showInstructions() {
		JOptionPane.showMessageDialog(this, "For best results, set Frames value as low as possible\n" +
                    " to maximize buffer value, but not to reach 100%.");
	}

	// convenience
	public void initPlot() {
		dStart=4; // nonzero so the plot thread waits for the first read
		// Clearing init keeps the first point of a track from connecting to the last point of the
		// previous one.
		init=false;
	}

	// put -> plot data
	public Boolean put(double x, double y) {
		// Returns whether a segment was drawn, that is, whether a previous point existed.
		Boolean ret=init;
		if (init) { 
			rtPlot.addLine(lastX, lastY, x, y);
		}
		lastX=x;
		lastY=y;
		init=true;
		return ret;
	}

	// manual conversion to a 64bit value created from n little-endian bytes at offset,
	// which is then scaled
	// since 0,0 is at center of display, auto-range sort of works
	public static double getWord(byte[] buf, int offset, int bytes, final double aRange) {
		long val=0;
		int shift=0;
		
		while (bytes-- > 0) {
			// Every byte except the last is masked to 0..255, while the last, most significant
			// byte keeps its sign so the result is sign-extended. With the two bytes 0x00, 0xFF
			// this gives 0 plus -1<<8, or -256, which times 0.002 is -0.512.
			val += (((bytes > 0) ? (buf[offset++] & 0xff) : buf[offset++]) << shift);
			shift += 8;
		}
		return val * aRange;
	}

	public int playFile(File[] soundFiles, int index) {
		// used for playing file data
		AudioInputStream aIstream=null;
		AudioInputStream aOstream=null;
		SourceDataLine sourceLine=null;
		int nLastBytesRead=0;
		// A negative index starts from the first file.
		if (index<0) index=0;
		File soundFile=soundFiles[index];
		
		// Refilling and selecting the list fires its listener, which sets NEXT.
		uiTrack.removeAllItems();
		for (File f: soundFiles) 
			uiTrack.addItem(f.getName());


		uiTrack.setSelectedIndex(index);
		// This must follow setSelectedIndex, because that call's listener has just set NEXT.
		pState = playState.PLAY;
		trackIndex = index;
		isLast = (trackIndex == (soundFiles.length - 1));
		// Next is disabled on the last track, so it cannot step past the end.
		uiNext.setEnabled(! isLast);
		try {
			aIstream = AudioSystem.getAudioInputStream(soundFile);
		} catch (Exception e) {
			e.printStackTrace();
			// An unreadable file is skipped by returning the following index.
			return index+1;
		}
		AudioFormat aIformat=aIstream.getFormat();
		AudioFormat aOformat;
		if (aIformat.getEncoding()!=AudioFormat.Encoding.PCM_SIGNED) {
			// Input that is not signed PCM is converted to 44.1 kHz, 16-bit, stereo, signed
			// little-endian, which is the byte order getWord reads.
			aOformat=new AudioFormat(44100.0f, 16, 2, true, false);
			if (! AudioSystem.isConversionSupported(aOformat, aIformat)) {
				try { aIstream.close(); } catch (IOException e) { e.printStackTrace(); }
				return index+1;
			}
            aOstream=AudioSystem.getAudioInputStream(aOformat, aIstream);
		} else {
			aOstream=aIstream;
			aOformat=aIstream.getFormat();
		}
		bytesPerFrame = aOformat.getFrameSize();
		sampleBytes=aOformat.getSampleSizeInBits()/8; 
		numChannels=aOformat.getChannels();
		// NOT_SPECIFIED is negative, so this keeps the plot thread's frame stride positive.
		if (bytesPerFrame == AudioSystem.NOT_SPECIFIED) bytesPerFrame=1;
		System.out.println("Type: "+aIformat.getEncoding()+"; Num channels: "+numChannels+"; Sample bytes: "+sampleBytes+"; Bytes/frame: "+bytesPerFrame);
		
		DataLine.Info info=new DataLine.Info(SourceDataLine.class, aOformat);
		try {
			sourceLine = (SourceDataLine)AudioSystem.getLine(info);
			sourceLine.open(aOformat);
		} catch (LineUnavailableException e) {
			e.printStackTrace();
			// The program exits when no output line can be opened.
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		initPlot();
		// The plot thread is started once and kept for later tracks.
		if (numChannels > 1) {
			if (! thread.isAlive())
				thread.start();
		} else {
			// mono file: draw a single diagonal line
			put(-250.,-250.);
			put(250.,250.);
		}
		sourceLine.start();

		nBytesRead=0;
		// buffer stats (cycles, buffer size, read offset)
		double totCycles=0;
		double bufMax=0;
		double readMax=0;

		while ((nBytesRead != -1) && (pState!=playState.STOP) && (pState!=playState.NEXT)){
			if (pState!=playState.PAUSE) {
				try {
					// If the plot thread has finished the last chunk, a full buffer is read;
					// otherwise fewer bytes are read, 4608 or dStart-1. With dStart at 20000, up
					// to 19999 bytes are read.
					int toRead = ((dStart >= nBytesRead)? abData.length : ((dStart < 4609)? 4608 : (dStart-1))); 
					nBytesRead = aOstream.read(abData, 0, toRead);
				} catch (IOException e) {
					e.printStackTrace();
					nBytesRead = -1;
				}

				if (nBytesRead > 0) {
					if (nLastBytesRead > 0) {
						totCycles++;
						bufMax+=nLastBytesRead;
						readMax+=dStart;
						// Shows how far into the previous chunk the plot thread got before this
						// read, so dStart 6000 of 12000 gives 50. When dStart is 0, the running
						// average of read offsets over chunk sizes is shown instead.
						int pct=(int)((dStart==0) ? 100*(readMax/totCycles)/(bufMax/totCycles) : 100.0*dStart/nLastBytesRead);
						uiDisBufProgress.setValue(pct);
					}
					// Hands the new chunk to the plot thread, which waits for dStart to be 0.
					dStart=0;
					nLastBytesRead=nBytesRead;
					// write blocks until the line has accepted the bytes, which paces this loop to
					// playback.
					sourceLine.write(abData, 0, nBytesRead);
					if (totCycles > 10) {
						// allow for controls to be activated....
						try {Thread.sleep(10);} catch (Exception e) { e.printStackTrace(); }
					}
				}
			} else {
				try {
					// While paused, the loop polls twice a second and resets the buffer stats so
					// the pause does not skew them.
					Thread.sleep(500);
					totCycles=0;
					bufMax=0;
					readMax=0;
				} catch (InterruptedException e) { break; }
			}
		}
		sourceLine.drain();
		sourceLine.close();
		try { aOstream.close(); aIstream.close(); } catch (IOException e) { e.printStackTrace(); }
		// With no counted cycles both averages are 0/0, which is NaN, and the cast gives 0.
		uiDisBufProgress.setValue((int)(100*(readMax/totCycles)/(bufMax/totCycles)));
		System.out.println("Avg buf read/max: "+(readMax/totCycles)+"/"+(bufMax/totCycles));
		// A track that ran to its end moves on to the next index, while after NEXT the index set
		// by the listeners is kept.
		if (pState == playState.PLAY) trackIndex = index + 1;
		
		// -1 tells main to stop playing this selection.
		return (pState == playState.STOP) ? -1 : trackIndex;
	}

	public static void main(String[] args) {
		FileNameExtensionFilter filter=new FileNameExtensionFilter("Music files", "wav","mp3");
		aStereoScope aSS=new aStereoScope(1.,1.);
		JFileChooser chooser=new JFileChooser();
		// -r as the first argument makes the window resizable.
		aSS.setResizable((args.length > 0) && (args[0].equals("-r")));
		aSS.showInstructions();
		chooser.setFileFilter(filter);
		chooser.setMultiSelectionEnabled(true);
		while (true) {
			int i=0;
			int retJFC=chooser.showOpenDialog(null);
			if (retJFC==JFileChooser.APPROVE_OPTION) {
				File[] sFiles = chooser.getSelectedFiles(); 
				while (i>=0 && i<sFiles.length) i=aSS.playFile(sFiles, i);
			} else {
				if (JOptionPane.showConfirmDialog(aSS,
							"Do you wish to exit the application?", "Exit", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
					System.exit(0);
			}
		}
	}
}
