/*
 * Maps musical note names to frequencies in hertz, plus four non-note entries (P, Beep, Vibrate
 * and BeepVibrate) with the small values 0 to 3. Each constant stores one frequency, which getFreq
 * returns unchanged. fromString turns user spellings such as "C#4" or "Db4" into the single
 * spelling each pitch uses here. Any name it can't resolve falls back to the pause P instead of
 * failing.
 */
package com.ralrevio.common.display;

/**
 * Supported sound notes.
 * 
 * Supported Notes Frequency (Hz) C0 16.35 C1 32.7 C2 65.41 C3 130.8 C4 261.6 C5 523.3 C6 1047 C7 2093 C8 4186 C#0 or Db0 17.32
 * C#1 or Db1 34.65 C#2 or Db2 69.3 C#3 or Db3 138.6 C#4 or Db4 277.2 C#5 or Db5 554.4 C#6 or Db6 1109 C#7 or Db7 2217 C#8 or Db8 4435
 * D0 18.35 D1 36.71 D2 73.42 D3 146.8 D4 293.7 D5 587.3 D6 1175 D7 2349 D8 4699 D#0 or Eb0 19.45 D#1 or Eb1 38.89 D#2 or Eb2 77.78
 * D#3 or Eb3 155.6 D#4 or Eb4 311.1 D#5 or Eb5 622.3 D#6 or Eb6 1245 D#7 or Eb7 2489 D#8 or Eb8 4978 E0 20.6 E1 41.2 E2 82.41 E3
 * 164.8 E4 329.6 E5 659.3 E6 1319 E7 2637 E8 5274 F0 21.83 F1 43.65 F2 87.31 F3 174.6 F4 349.2 F5 698.5 F6 1397 F7 2794 F8 5588 F#0
 * or Gb0 23.12 F#1 or Gb1 46.25 F#2 or Gb2 92.5 F#3 or Gb3 185 F#4 or Gb4 370 F#5 or Gb5 740 F#6 or Gb6 1480 F#7 or Gb7 2960 F#8 or
 * Gb8 5920 G0 24.5 G1 49 G2 98 G3 196 G4 392 G5 784 G6 1568 G7 3136 G8 6272 G#0 or Ab0 25.96 G#1 or Ab1 51.91 G#2 or Ab2 103.8 G#3 or
 * Ab3 207.7 G#4 or Ab4 415.3 G#5 or Ab5 830.6 G#6 or Ab6 1661 G#7 or Ab7 3322 G#8 or Ab8 6645 A0 27.5 A1 55 A2 110 A3 220 A4 440 A5
 * 880 A6 1760 A7 3520 A8 7040 A#0 or Bb0 29.14 A#1 or Bb1 58.27 A#2 or Bb2 116.5 A#3 or Bb3 233.1 A#4 or Bb4 466.2 A#5 or Bb5 932.3
 * A#6 or Bb6 1865 A#7 or Bb7 3729 A#8 or Bb8 7459 B0 30.87 B1 61.74 B2 123.5 B3 246.9 B4 493.9 B5 987.8 B6 1976 B7 3951 B8 7902
 */
enum DisplaySoundNote {
    
    /**
     * Each group is one pitch across octaves 0 to 8, and each step up an octave doubles the
     * frequency, e.g. A4 440 to A5 880. Sharps and flats use one spelling per pitch (Cs, Eb, Fs,
     * Gs, Bb), and fromString maps the other spellings onto these.
     */
    C0(16.35d),
    C1(32.70d),
    C2(65.41d),
    C3(130.8d),
    C4(261.6d),
    C5(523.3d),
    C6(1047d),
    C7(2093d),
    C8(4186d),
    
    Cs0(17.32d),
    Cs1(34.65d),
    Cs2(69.30d),
    Cs3(138.6d),
    Cs4(277.2d),
    Cs5(554.4d),
    Cs6(1109d),
    Cs7(2217d),
    Cs8(4435d),
    
    D0(18.35d),
    D1(36.71d),
    D2(73.42d),
    D3(146.8d),
    D4(293.7d),
    D5(587.3d),
    D6(1175d),
    D7(2349d),
    D8(4699d),
    
    Eb0(19.45d),
    Eb1(38.89d),
    Eb2(77.78d),
    Eb3(155.6d),
    Eb4(311.1d),
    Eb5(622.3d),
    Eb6(1245d),
    Eb7(2489d),
    Eb8(4978d),
    
    E0(20.60d),
    E1(41.20d),
    E2(82.41d),
    E3(164.8d),
    E4(329.6d),
    E5(659.3d),
    E6(1319d),
    E7(2637d),
    E8(5274d),
    
    F0(21.83d),
    F1(43.65d),
    F2(87.31d),
    F3(174.6d),
    F4(349.2d),
    F5(698.5d),
    F6(1397d),
    F7(2794d),
    F8(5588d),
    
    Fs0(23.12d),
    Fs1(46.25d),
    Fs2(92.50d),
    Fs3(185.0d),
    Fs4(370.0d),
    Fs5(740.0d),
    Fs6(1480d),
    Fs7(2960d),
    Fs8(5920d),
    
    G0(24.50d),
    G1(49.00d),
    G2(98.00d),
    G3(196.0d),
    G4(392.0d),
    G5(784.0d),
    G6(1568d),
    G7(3136d),
    G8(6272d),
    
    Gs0(25.96d),
    Gs1(51.91d),
    Gs2(103.8d),
    Gs3(207.7d),
    Gs4(415.3d),
    Gs5(830.6d),
    Gs6(1661d),
    Gs7(3322d),
    Gs8(6645d),
    
    A0(27.50d),
    A1(55.00d),
    A2(110.0d),
    A3(220.0d),
    A4(440.0d),
    A5(880.0d),
    A6(1760d),
    A7(3520d),
    A8(7040d),
    
    Bb0(29.14d),
    Bb1(58.27d),
    Bb2(116.5d),
    Bb3(233.1d),
    Bb4(466.2d),
    Bb5(932.3d),
    Bb6(1865d),
    Bb7(3729d),
    Bb8(7459d),
    
    B0(30.87d),
    B1(61.74d),
    B2(123.5d),
    B3(246.9d),
    B4(493.9d),
    B5(987.8d),
    B6(1976d),
    B7(3951d),
    B8(7902d),
    
    /**
     * The values 0 to 3 sit below the lowest note, C0 at 16.35, so getFreq never gives one of
     * these entries the same value as a note.
     */
    P(0d),                          // Pause
    Beep(1d),
    Vibrate(2d),
    BeepVibrate(3d);
    
    /**
     * @param name
     * @return the DisplaySoundNote with the given name (note that C# and Cs are interchangeable). If no matches found, P (pause) is
     *         returned.
     */
    public static DisplaySoundNote fromString(String name) {
        // This must run before the next line, because the spelling swaps there match the 's' form,
        // e.g. "D#3" becomes "Ds3" before "Ds" becomes "Eb". A null name throws
        // NullPointerException here, since this line is outside the try.
        name = name.replace('#', 's');
        // Traces: "A#2" becomes "As2" and then "Bb2", and "Db5" becomes "Cs5". The replace calls
        // act on the whole string, but none of their patterns occur in Beep, Vibrate, BeepVibrate
        // or P.
        name = name.replace("Db", "Cs").replace("Ds", "Eb").replace("Gb", "Fs").replace("Ab", "Gs").replace("As", "Bb");
        try {
            // Enum.valueOf needs an exact, case-sensitive match, so "c4" or "H2" throws here and
            // falls through to P.
            return DisplaySoundNote.valueOf(DisplaySoundNote.class, name);
        } catch (Exception e) {
            // continue
        }
        return P;
    }
    
    /**
     * The frequency in Hz for notes, or 0 to 3 for the four non-note entries.
     */
    private final double freq;
    
    private DisplaySoundNote(double freq) {
        this.freq = freq;
    }
    
    /**
     * @return the frequency (Hz)
     */
    public double getFreq() {
        return freq;
    }
}
