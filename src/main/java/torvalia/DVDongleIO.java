/*
 * Java front end to the native DVDongleIO library; the constructor loads the library, and the
 * array overloads of write use offset 0.
 */
package torvalia;

public class DVDongleIO
{
    public native boolean open(String deviceName);
    public native boolean close();
    public native boolean isOpen();
    public native byte[] read();
    public native void runReader();
    public native void stopReader();

    public native int write(byte[] data, int offset, int length);



    public DVDongleIO()
    {
        // Throws UnsatisfiedLinkError if the library cannot be found on the library path.
        System.loadLibrary("DVDongleIO");
    }

    public int write(byte[] data, int length)
    {
        return write(data, 0, length);

    }
    public int write(byte[] data)
    {
        return write(data, 0, data.length);
    }


}
