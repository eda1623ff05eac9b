/**
 * Callback interface that receives a byte array together with an integer tag.
 */
public interface DataHandler {
   public void onData(int tag, byte[] data);
}
