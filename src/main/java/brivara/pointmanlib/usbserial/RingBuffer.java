/*
 * Stores bytes in a fixed 1,000,000-byte circular array with two indexes that only grow. Writes
 * advance mWriteIndex, reads advance mReadIndex, and the unread count is their difference. Array
 * slots are the indexes modulo mBufferLength. When a read brings mReadIndex to the array end, both
 * indexes drop by one capacity.
 */
package brivara.pointmanlib.usbserial;

//////////////////////////////////////////////////////////////////////////////////////////////////
// Class Definition
//////////////////////////////////////////////////////////////////////////////////////////////////
public class RingBuffer {

    private byte buffer[]    = new byte[1000*1000];
    private int  mWriteIndex = 0;
    private int  mReadIndex  = 0;
    /**
     * Must equal buffer's size, since the modulo uses this field but the read wrap test uses
     * buffer.length.
     */
    private int  mBufferLength = 1000*1000;


    public int BufferWrite( byte[] input ) {
        int rc = 0;

        int i;

        // Full means the write index is one capacity ahead of the read index. Bytes copied before
        // that point stay stored, but -1 is returned in place of the count.
        for( i=0; i<input.length; i++ ){

            // buffer full
            if( (mWriteIndex-mBufferLength) == mReadIndex )
                return -1;

            buffer[ mWriteIndex%mBufferLength ] = input[i];

            mWriteIndex++;
            rc++;
        }

        return rc;
    }


    /**
     * Returns null when more bytes are asked for than are stored, so a read is never partial.
     * Asking for 0 gives an empty array, which is also what BufferReadAll returns on an empty
     * buffer.
     */
    public byte[] BufferRead(int length) {
        byte[] output;
        int i = 0;

        if( length > BufferLength() )
            return null;

        output = new byte[length];

        for( i=0; i < length; i++){

            if( mWriteIndex == mReadIndex )
                return output;

            output[i] = buffer[mReadIndex%mBufferLength];
            mReadIndex++;
            // wrap both indexes so their distance stays the stored length
            if( mReadIndex == buffer.length) {
                mReadIndex -= mBufferLength;
                mWriteIndex -= mBufferLength;
            }
        }

        return output;
    }

    /**
     * Returns 0 on an empty buffer, the same as a stored zero byte, so callers must check
     * BufferLength to tell them apart.
     */
    public byte BufferRead1Byte(){
        if( mWriteIndex == mReadIndex )
            return (byte) 0x00;

        byte output;
        output = buffer[mReadIndex%mBufferLength];
        mReadIndex++;
        // wrap both indexes so their distance stays the stored length
        if( mReadIndex == buffer.length) {
            mReadIndex -= mBufferLength;
            mWriteIndex -= mBufferLength;
        }

        return output;
    }

    public byte[] BufferReadAll(){
        return BufferRead( BufferLength() );
    }

    public void BufferClear(){
        mWriteIndex = 0;
        mReadIndex = 0;
    }

    public int BufferLength(){
        return (mWriteIndex - mReadIndex);
    }
}
