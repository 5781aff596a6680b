/*
 * SType holds one tagged value (int, long, float, String, byte array or boolean) and converts it
 * to and from bytes or text. STypesToBytes packs an array of these values into one byte stream,
 * and bytesToSTypes reads that stream back, using set(byte[],int) on each record. Each record is a
 * 4-byte type code, then a 4-byte payload length, then the payload. The typed getters print a
 * debug line when the tag does not match, but they still cast, so a wrong tag throws
 * ClassCastException.
 */
package com.braridor.adblockbrowser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SType {
	/**
	 * Each set overload assigns mType and mVal together. A default-constructed SType reports
	 * TYPE_INT, because mType defaults to 0, while mVal stays null.
	 */
	public int mType;
	public static final int TYPE_INT=0;
	public static final int TYPE_LONG=1;
	public static final int TYPE_FLOAT = 2;
	public static final int TYPE_STRING=3;
	public static final int TYPE_BYTES=4;
	public static final int TYPE_BOOLEAN=5;
	
	/**
	 * Holds a boxed Integer, Long, Float or Boolean, or the String or byte array exactly as it was
	 * passed in.
	 */
	private Object mVal;
	
	public SType() {
		mVal=null;
	}
	public SType(int i) {
		set(i);
	}
	
	public SType(long l) {
		set(l);
	}
	
	public SType(float f) {
		set(f);
	}
	
	public SType(String val) {
		set(val);
	}
	public SType(byte[] val) {
		set(val);
	}
	
	public SType(boolean val) {
		set(val);
	}
	
	public SType(byte[] val,int type) {
		set(val,type);
	}
	
	public SType(String val,int type) {
		set(val,type);
	}
	
	public int getInt() {
		if (mType!=TYPE_INT) {
			System.out.println("非int(" + getDbgStr() + ")") ;
		}
		return ((Integer)mVal).intValue();
	}
	
	public long getLong() {
		if (mType!=TYPE_LONG) {
			System.out.println("非long(" + getDbgStr() + ")") ;
		}
		return ((Long)mVal).longValue();		
	}
	
	public float getFloat() {
		if (mType!=TYPE_FLOAT) {
			System.out.println("非float(" + getDbgStr() + ")") ;
		}
		return ((Float)mVal).floatValue();
	}
	
	public String getString() {
		if (mType!=TYPE_STRING) {
			System.out.println("非String(" + getDbgStr() + ")") ;
		}
		return (String)mVal;
	}
	
	/**
	 * Gives true only when the stored int is exactly 1, so 0, 2 and -1 all give false.
	 */
	public boolean getIntFlg() {
		if (mType!=TYPE_INT) {
			System.out.println("非int(" + getDbgStr() + ")") ;
		}
		return ((Integer)mVal).intValue()==1;
	}
	
	/**
	 * For TYPE_BYTES this returns the stored array itself. Other types are encoded big-endian by
	 * DataOutputStream: 4 bytes for an int or float, 8 for a long, 1 for a boolean, and for a
	 * String a 2-byte length followed by modified UTF-8. For example, the int 258 becomes 00 00 01
	 * 02.
	 */
	public byte[] getBytes() {
		if (mType==TYPE_BYTES) {
			return (byte[])mVal;
		} else { 
			ByteArrayOutputStream msgByteOut = new ByteArrayOutputStream();
			DataOutputStream msgDataOut = new DataOutputStream(msgByteOut);
			try {
				switch (mType) {
				case TYPE_INT:
					msgDataOut.writeInt(getInt());
					break;					
				case TYPE_LONG:
					msgDataOut.writeLong(getLong());
					break;
				case TYPE_FLOAT:
					msgDataOut.writeFloat(getFloat());					
					break;
				case TYPE_STRING:
					msgDataOut.writeUTF(getString());					
					break;
				case TYPE_BOOLEAN:
					msgDataOut.writeBoolean(getBoolean());					
					break;
				// An unknown type code produces an empty array rather than null.
				default:
					break;
				}
				return msgByteOut.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
		        try {
		            msgDataOut.close();
					msgByteOut.close();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}
	}
	
	public boolean getBoolean() {
		if (mType!=TYPE_BOOLEAN) {
			System.out.println("非int(" + getDbgStr() + ")") ;
		}
		return ((Boolean)mVal).booleanValue();
	}
	
	public String toString() {
		String ret = null;
		switch (mType) {
		case TYPE_INT:
			ret = ""+getInt();
			break;					
		case TYPE_LONG:
			ret = ""+getLong();
			break;
		case TYPE_FLOAT:
			ret = ""+getFloat();					
			break;
		case TYPE_STRING:
			ret = getString();					
			break;
		case TYPE_BYTES:
			// Decodes the bytes with the platform default charset.
			ret = new String(getBytes());					
			break;
		case TYPE_BOOLEAN:
			ret = ""+getBoolean();					
			break;
		default:
			break;
		}		
		return ret;
	}
	
	public void set(int i) {
		mType = TYPE_INT;
		mVal=new Integer(i);
	}
	
	public void set(long l) {
		mType = TYPE_LONG;
		mVal=new Long(l);
	}
	
	public void set(float f) {
		mType = TYPE_FLOAT;
		mVal=new Float(f);
	}
	
	public void set(String val) {
		mType = TYPE_STRING;
		mVal=val;
	}
	public void set(byte[] val) {
		mType = TYPE_BYTES;
		mVal=val;
	}
	
	public void set(boolean val) {
		mType = TYPE_BOOLEAN;
		mVal=val;
	}
	
	/**
	 * Reads a single value of the requested type from the start of val and ignores any bytes after
	 * it. If val is too short, the read throws EOFException, which is printed, and the previous
	 * tag and value are left unchanged. An unknown type code also changes nothing.
	 */
	public void set(byte[] val,int type) {		
		ByteArrayInputStream ackByteIn = new ByteArrayInputStream(val);
		DataInputStream ackDataIn = new DataInputStream(ackByteIn);
		try {
			switch (type) {
			case TYPE_INT:
				set(ackDataIn.readInt());
				break;
				
			case TYPE_LONG:
				set(ackDataIn.readLong());
				break;
				
			case TYPE_FLOAT:
				set(ackDataIn.readFloat());
				break;
				
			case TYPE_STRING:
				set(ackDataIn.readUTF());
				break;
				
			case TYPE_BYTES:
				set(val);
				break;
				
			case TYPE_BOOLEAN:
				set(ackDataIn.readBoolean());
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
	        try {
	        	ackDataIn.close();
				ackByteIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * NumberFormatException from the parse calls is not caught and reaches the caller.
	 * Boolean.parseBoolean gives false for anything other than "true" in any letter case.
	 */
	public void set(String val,int type) {				
		switch (type) {
		case TYPE_INT:
			set(Integer.parseInt(val));
			break;
			
		case TYPE_LONG:
				set(Long.parseLong(val));
				break;
				
		case TYPE_FLOAT:
				set(Float.parseFloat(val));
				break;
				
		case TYPE_STRING:
				set(val);
				break;
				
		case TYPE_BYTES:
				set(val.getBytes());
				break;
				
		case TYPE_BOOLEAN:
				set(Boolean.parseBoolean(val));
				break;
	
		default:
				break;
		}
	}
	
	public String getDbgStr() {
		String ret = null;
		switch (mType) {
		case TYPE_INT:
			ret = "int[" + getInt() + "]";
			break;					
		case TYPE_LONG:
			ret = "long[" + getLong() + "]";
			break;
		case TYPE_FLOAT:
			ret = "float[" + getFloat() + "]";					
			break;
		case TYPE_STRING:
			ret = "String[" + getString() + "]";					
			break;
		case TYPE_BYTES:
			// Shows only the array length, never its contents.
			ret = "byte[][len=" + ((byte[])mVal).length + "]";					
			break;
		case TYPE_BOOLEAN:
			ret = "boolean[" + getBoolean() + "]";					
			break;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * The loop stops only on an IOException, normally EOFException when readInt runs past the end,
	 * and that catch turns the records collected so far into the result. For example, 00000000
	 * 00000004 0000002A becomes one TYPE_INT holding 42. Any other exception, such as a negative
	 * length that makes the array size negative, returns null.
	 */
	public static SType[] bytesToSTypes(byte[] bytes) {
		SType[] dst = null;
		ByteArrayInputStream msgByteIn = new ByteArrayInputStream(bytes);
		DataInputStream msgDataIn = new DataInputStream(msgByteIn);
		Vector<SType> stypes = new Vector<SType>();
		try {
			while (true) {
				int type = msgDataIn.readInt();
				int len = msgDataIn.readInt();
				// Caps the payload at the bytes still available, so a record that claims more than
				// remains is cut short.
				byte[] data = new byte[Math.min(len, msgDataIn.available())];
				msgDataIn.read(data);
				
				stypes.addElement(new SType(data, type));
			}
		} catch (IOException e) {
			dst = new SType[stypes.size()];
			for (int i=0;i<dst.length;i++) {
				dst[i]=stypes.elementAt(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
	        try {
	        	msgDataIn.close();
				msgByteIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dst;
	}
	
	/**
	 * Each record gets its type code and payload length as 4-byte ints, and then the payload. For
	 * example, SType("ab") has the payload 00 02 61 62, so its record is 00000003 00000004
	 * 00026162. A null element or a null payload throws, and the method returns null.
	 */
	public static byte[] STypesToBytes(SType[] stypes) {
		byte[] dst=null;
		ByteArrayOutputStream msgByteOut = new ByteArrayOutputStream();
		DataOutputStream msgDataOut = new DataOutputStream(msgByteOut);
		try {
			for (int i=0;i<stypes.length;i++) {
				msgByteOut.write(new SType(stypes[i].mType).getBytes());
				byte[] data = stypes[i].getBytes();
				msgByteOut.write(new SType(data.length).getBytes());
				msgByteOut.write(data);
			}
			dst = msgByteOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
	        try {
	        	msgDataOut.close();
				msgByteOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dst;
	}
	
	/**
	 * Copies the Vector's elements in order into a new array of the same size.
	 */
	public static SType[] vecToSTypes(Vector<SType> vec) {
		SType[] stypes = new SType[vec.size()];		
		for (int i=0;i<stypes.length;i++) {
			stypes[i] = vec.elementAt(i);
		}
		return stypes;
	}
}
