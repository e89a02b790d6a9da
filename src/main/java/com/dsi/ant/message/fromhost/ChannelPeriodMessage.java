/*
 * Builds and reads the host message that sets a channel's period, kept in units of 1/32768 second,
 * and converts between that period and a message rate in hertz. A period is passed in as an int or
 * read from two bytes at offset 1 of received content; getMessageContent writes the channel number
 * and then the period back out.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

public final class ChannelPeriodMessage extends AntMessageFromHost {

   public static final double CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND = 32768.0;
   public static final int OFFSET_CHANNEL_PERIOD = 1;
   public static final int SIZE_CHANNEL_PERIOD = 2;

   private static final MessageFromHostType MY_TYPE = MessageFromHostType.CHANNEL_PERIOD;

   private final int mChannelPeriod;

   public ChannelPeriodMessage(int channelPeriod) {
         this.mChannelPeriod = channelPeriod;
   }

   protected ChannelPeriodMessage(byte[] messageContent){
         this.mChannelPeriod = (int) MessageUtils.numberFromBytes(messageContent, OFFSET_CHANNEL_PERIOD, SIZE_CHANNEL_PERIOD);
   }

   /**
    * Rejects rates that do not divide 32768 exactly, such as 3 Hz (remainder 2); a zero rate also
    * throws, because the remainder is NaN. For example, 4 Hz gives 8192.
    */
   public static int getChannelPeriod(double messagesPerSecond) {

      // Calculate the period based on specified rate
      double result = CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND / messagesPerSecond;

      // Ensure the rate divides the period units exactly
      if ( Double.compare(CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND % messagesPerSecond, 0) != 0) {
         throw new IllegalArgumentException("Invalid message rate: " + messagesPerSecond);
      }

      return (int) result;
   }

   public int getChannelPeriod() {
      return mChannelPeriod;
   }

   /**
    * Uses double division, so a period of zero yields Infinity rather than throwing.
    */
   public static double getMessagesPerSecond(int period) {
      return CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND/period;
   }

   public double getMessagesPerSecond() {
      return getMessagesPerSecond(mChannelPeriod);
   }

   @Override
   public byte[] getMessageContent(int channelNumber, int networkNumber) {

      // Three bytes: the channel number at index 0, then the two period bytes.
      byte content[]  = new byte[OFFSET_CHANNEL_PERIOD +
            SIZE_CHANNEL_PERIOD];
      MessageUtils.placeInArray(channelNumber, content, 0);
      MessageUtils.placeInArray(mChannelPeriod, content, SIZE_CHANNEL_PERIOD, OFFSET_CHANNEL_PERIOD);
      return content;
   }

   @Override
   public MessageFromHostType getMessageType() {
      return MY_TYPE;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder(toStringHeader());

      builder.append("\n  ");
      builder.append("Channel period=");
      builder.append(getMessagesPerSecond());
      builder.append("Hz");
      builder.append(" (");
      builder.append(mChannelPeriod);
      builder.append(")");

      return builder.toString();
   }

}
