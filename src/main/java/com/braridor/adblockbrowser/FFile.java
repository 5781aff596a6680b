package com.braridor.adblockbrowser;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for files, directories and zip archives. Paths are plain strings, and the Context
 * parameters are not read by most methods, so the path alone decides which file is used.
 */
public class FFile {
	/** 処理単位サイズ。*/
	final private static int WORK_SIZE = 1024;
	
	/**
	 * 当アプリケーションのディレクトリパス取得。
	 * @param	cntxt		コンテキスト
	 * @param	isStorage	ストレージ指定フラグ。true→ストレージ、false→ＳＤカード。
	 * @return	ディレクトリパス
	 */
	public static String getPrjDirPath( final Context cntxt, final boolean isStorage ) {
		// true gives the app's private files directory under the data directory; false gives a
		// dot-prefixed directory under external storage, which file browsers usually hide.
		return isStorage ? Environment.getDataDirectory() + "/data/" + cntxt.getPackageName() + "/files" : Environment.getExternalStorageDirectory() + "/.AdBlockBrowser";
	}
	
	public static String getDataFilesPath( final Context cntxt ) {
		return Environment.getDataDirectory() + "/data/" + cntxt.getPackageName() + "/files";
	}
	
	/**
	 * SDカードのルートディレクトリのパスを返します。
	 * @param cntxt
	 * @return SDカードのルートディレクトリのパス
	 */
	public static String getSdPath( final Context cntxt ) {
		return Environment.getExternalStorageDirectory() + "";
	}
	
	/**
	 * SDカードに設置する、当アプリケーション用ディレクトリのパスを返します。
	 * @param cntxt
	 * @return SDカードに設置する、当アプリケーション用ディレクトリのパス
	 */
	public static String getSdPrjPath( final Context cntxt ) {
		return Environment.getExternalStorageDirectory() + "/.AdBlockBrowser";
	}
	
	/**
	 * パス存在チェック。
	 * @param	cntxt	コンテキスト
	 * @param	filePath		ファイルパス
	 * @return	true→存在、false→非存在。
	 */
	public static boolean isExist( final Context cntxt, final String filePath ) {
		return new File( filePath ).exists();
	}
	
	/**
	 * ディレクトリ作成。
	 * @param	cntxt		コンテキスト
	 * @param	dirPath		ディレクトリパス
	 * @throws	Exception	ディレクトリ作れず。
	 */
	public static void makeDir( final Context cntxt, final String dirPath ) throws Exception {
		makeDir( new File( dirPath ) );
	}
	
	/**
	 * ディレクトリ作成。
	 * @param	dirFile		ディレクトリファイル
	 * @throws	Exception	ディレクトリ作れず。
	 */
	public static void makeDir( final File dirFile ) throws Exception {
		if ( !dirFile.exists() ) {
			// mkdirs also creates missing parents. Only a false result throws; an existing path
			// passes without a check that it is a directory.
			if ( !dirFile.mkdirs() ) {
				throw new Exception( "FFile.makeDir失敗:" + dirFile.getPath() );
			}
		}
	}
	
	/**
	 * ファイル読み込み。
	 * @param	cntxt		コンテキスト
	 * @param	filePath		ファイルパス
	 * @return	ファイル内容
	 * @throws	Exception	ファイル読み込み失敗
	 */
	public static byte[] read( final Context cntxt, final String filePath ) throws Exception {
		// Reads the whole file into memory; readInputStream closes the stream.
		return readInputStream( new FileInputStream( filePath ) );
	}
	
	/**
	 * ファイル書き込み。
	 * @param	cntxt		コンテキスト
	 * @param	filePath		ファイルパス
	 * @param	fileData	ファイル内容
	 * @throws	Exception	ファイル書き込み失敗
	 */
	public static void write( final Context cntxt, final String filePath, final byte[] fileData ) throws Exception {
		//親ディレクトリ作成
		makeDir( new File( filePath ).getParentFile() );
		//作成
		writeOutputStream( new FileOutputStream( filePath ), fileData );
	}
	
	/**
	 * ファイル/ディレクトリ削除。
	 * @param	cntxt		コンテキスト
	 * @param	delPath		削除パス
	 * @throws	Exception	削除失敗
	 */
	public static void delete( final Context cntxt, final String delPath ) throws Exception {
		delete( new File( delPath ) );
	}
	
	/**
	 * ファイル/ディレクトリ削除。
	 * @param	delFile		削除ファイル/ディレクトリ
	 * @throws	Exception	削除失敗
	 */
	public static void delete( final File delFile ) throws Exception {
		// A missing path is a no-op. Children are deleted first because File.delete fails on a
		// non-empty directory.
		if( delFile.exists() ) {
			if ( delFile.isDirectory() ) {
				final String[] subPath = delFile.list();
				// list() returns null on an I/O or permission error; throwing here stops the
				// parent's delete from failing later with a less clear message.
				if ( subPath == null ) {
					throw new Exception( "FFile.delete失敗:子要素取得失敗:" + delFile.getPath() );					
				}
				for ( final String path : subPath ) {
					delete( new File( delFile, path ) );
				}
			}
			if ( !delFile.delete() ) {
				throw new Exception( "FFile.delete(File)失敗:" + delFile.getPath() );
			}
		}
	}
	
	/**
	 * ディレクトリ内クリア。
	 * @param	cntxt		コンテキスト
	 * @param	clearPath	ディレクトリパス
	 * @throws	Exception	クリア失敗
	 */
	public static void clear( final Context cntxt, final String clearPath ) throws Exception {
		//削除
		if ( isExist( cntxt, clearPath ) ) {
			// Deleting and then recreating leaves an empty directory, whether or not the path
			// existed before.
			delete( cntxt, clearPath );
		}
		//作成
		makeDir( cntxt, clearPath );
	}
	
	/**
	 * ディレクトリ内閲覧。
	 * @param	cntxt			コンテキスト
	 * @param	dirPath			ディレクトリパス
	 * @param	fFileNameMatter	先頭文字列発見ファイル名を対象とする。
	 * @return	ディレクトリ内ファイル群
	 * @throws	Exception		ディレクトリ無し
	 */
	public static String[] dir( final Context cntxt, final String dirPath, final String fFileNameMatter ) throws Exception {
		final File dirFile = new File( dirPath );
		String[] filePaths = dirFile.list();
		// list() gives null when the path is not a directory or cannot be read.
		if ( filePaths == null ) {
			throw new Exception( "FFile.dir失敗:ディレクトリ無し:" + dirPath );
		}
		if ( fFileNameMatter != null ) {
			final Vector<String> branchFilePath = new Vector<String>();
			for ( final String path : filePaths ) {
				// Case-sensitive prefix match. An empty prefix keeps every name, and a null prefix
				// skips filtering.
				if ( path.startsWith( fFileNameMatter ) ) {
					branchFilePath.add( path );
				}
			}
			filePaths = FUtil.vecToStrs( branchFilePath );
		}
		return filePaths;
	}
	
	/**
	 * File コピー。
	 * @param	cntxt		コンテキスト
	 * @param	fromPath		コピー元
	 * @param	toPath			コピー先
	 * @throws	Exception		ファイル読み書き失敗
	 */
	public static void copyFile( final Context cntxt, final String fromPath, final String toPath ) throws Exception {
		//読み込み
		final byte[] data = read( cntxt, fromPath );
		//書き込み
		write( cntxt, toPath, data );
	}
	
	/**
	 * File 移動。
	 * @param	cntxt		コンテキスト
	 * @param	isFromStorage	移動元指定フラグ。true→ストレージ、false→ＳＤカード。
	 * @param	fromPath		移動元
	 * @param	isToStorage		移動先指定フラグ。true→ストレージ、false→ＳＤカード。
	 * @param	toPath			移動先
	 * @throws	Exception		ファイル読み書き失敗
	 */
	public static void move( final Context cntxt, final boolean isFromStorage, final String fromPath, final boolean isToStorage, final String toPath ) throws Exception {
		final File oldLoc = new File( fromPath );
		final File newLoc = new File( toPath );
		// A rename cannot cross storages or make folders: then the file is copied and the original
		// deleted.
		if ( !oldLoc.renameTo( newLoc ) ) {
			copyFile( cntxt, fromPath, toPath );
			delete( cntxt, fromPath );
		}
	}
	
	public static void appendText( final Context cntxt, final String path, final String text ) throws Exception {
		if ( isExist( cntxt, path ) ) {
			final byte[] originData = read( cntxt, path );
			// The old content is decoded and the result re-encoded with the platform default
			// charset, and the whole file is rewritten. Records are joined by a single newline.
			final String newText = new String( originData ) + "\n" + text;
			write( cntxt, path, newText.getBytes() );
		} else {
			write( cntxt, path, text.getBytes() );
		}
	}
	/**
	 * Builds a flat archive of the regular files directly inside srcDirPath. Subdirectories are
	 * skipped, not recursed.
	 */
	public static void freezeZip( final Context cntxt, final String srcDirPath, final String dstFilePath ) throws Exception {
		ZipOutputStream zos = null;
		BufferedInputStream bis = null;
		final byte[] work = new byte[FFile.WORK_SIZE];
		
		try { 
			//対象親ディレクトリ
			makeDir( new File( dstFilePath ).getParentFile() );
			
			final String[] srcFilePaths = new File( srcDirPath ).list();
			final Vector<String> srcFilePathBuf = new Vector<String>();
			for ( final String path : srcFilePaths ) {
				if ( new File( srcDirPath, path ).isDirectory() ) {
					//ディレクトリは、圧縮ファイルに入れない。
					continue;
				}
				srcFilePathBuf.add( path );
			}
			final File[] srcFiles = new File[srcFilePathBuf.size()];
			for ( int iFile=0; iFile<srcFiles.length; iFile++ ) {
				srcFiles[iFile] = new File( srcDirPath, srcFilePathBuf.elementAt( iFile ) );
			}
			
			//対象
			zos = new ZipOutputStream( new FileOutputStream( new File( dstFilePath ) ) );
			//zip各データファイル
				for ( final File srcFile : srcFiles ) {
					int sizeRead;
					bis = new BufferedInputStream( new FileInputStream( srcFile ) );
					// The entry name is only the file name, so the archive holds no directory
					// structure.
					final ZipEntry ze = new ZipEntry( srcFile.getName() );
					zos.putNextEntry( ze );
					while(true) {
						sizeRead = bis.read(work, 0, work.length);
						if ( sizeRead == -1 ) {
							//全読み込み終了
							break;
						}
						zos.write( work, 0, sizeRead );
					}
					bis.close();
					// Cleared so the finally block does not close this stream a second time.
					bis = null;
					zos.closeEntry();
				}
			
		} catch (Exception e) {
			// Close errors in finally are swallowed, so the original exception is the one that
			// propagates.
			throw e;
		} finally {
			//クローズ
			try {
				if ( bis != null ) {
					bis.close();
				}
				if ( zos != null ) {
					zos.close();
				}
			} catch ( Exception e ) {
				;
			}
		}
	}
	
	/**
	 * Extracts entries into dstDirPath, optionally only those whose names are in tgtFileNames.
	 * cFile counts every entry, skipped ones included, so the progress number is the entry's
	 * zero-based position: for entries a, b, c with only c wanted, progress shows 2. prcShowFmt
	 * gets one int argument.
	 */
	public static void meltZip( final Context cntxt, final String srcFilePath, final String dstDirPath, final Vector<String> tgtFileNames, final FThreadSupporter thdSpt, final String prcShowFmt ) throws Exception {
		final byte[] work = new byte[FFile.WORK_SIZE];
		InputStream is = null;
		FileOutputStream fos = null;
		ZipFile zip = null;
		try {
			zip = new ZipFile( srcFilePath );
			final Enumeration<? extends ZipEntry> enm = zip.entries();
			//各データファイル（対象外のファイルも数える）
			int cFile = 0;
			while ( enm.hasMoreElements() ) {
				//データファイル
				final ZipEntry ze = enm.nextElement();
				final String fileName = ze.getName();
				if ( tgtFileNames != null ) {
					if ( !tgtFileNames.contains( fileName ) ) {
						//指定されたファイル名を対象としない。
						cFile++;
						continue;
					}
				}
				//展開先ディレクトリ外への書き込みを防ぐ。
				final File dstFile = new File( dstDirPath, fileName );
				// The trailing separator stops a sibling such as "/out2" from passing for "/out".
				// An entry that resolves to the directory itself is also rejected.
				if ( !dstFile.getCanonicalPath().startsWith( new File( dstDirPath ).getCanonicalPath() + File.separator ) ) {
					throw new Exception( "FFile.meltZip失敗:不正なエントリ:" + fileName );
				}
				//作成
				fos = new FileOutputStream( dstDirPath + "/" + fileName );
				//元ファイルからコピー
				is = zip.getInputStream( ze );
				while ( true ) {
					//1ブロック
					final int size = is.read( work, 0, work.length );
					// read returns -1 at end of entry; a 0 result also ends the copy.
					if ( 1 > size ) {
						//読み込み全終了。
						break;
					}
					fos.write( work, 0, size );
				}
				is.close(); is = null;
				fos.close(); fos = null;
				// Progress is reported only after both streams of the entry are closed.
				if ( thdSpt != null ) {
					//表示
					thdSpt.setPrgMsg( String.format( prcShowFmt, cFile ) );
				}
				cFile++;
			}
		} catch ( Exception e ) {
			throw e;
		} finally {
			//終了
			try {
				if ( fos != null ) {
					fos.close();
				}
				if ( is != null ) {
					is.close();
				}
				if ( zip != null ) {
					zip.close();
				}
			} catch ( Exception e ) { ; }
		}
	}
	
	/**
	 * 簡易暗号化（先頭バイトを加算）。
	 * @param	data	データ
	 * @return	暗号化データ
	 */
	public static byte[] setCrypt( final byte[] data ) {
		// Changes the given array in place and returns the same array. The byte wraps, so 127
		// becomes -128, and removeCrypt turns it back. An empty array throws
		// ArrayIndexOutOfBoundsException.
		data[0] += 1;
		return data;
	}
	
	/**
	 * 簡易暗号解除（先頭バイトを減算）。
	 * @param	data	暗号化データ
	 * @return	データ
	 */
	public static byte[] removeCrypt( final byte[] data ) {
		data[0] -= 1;
		return data;
	}
	
	/**
	 * ファイル書き込み用出力ストリーム書き込み。
	 * @param	os	出力ストリーム
	 * @param	data	データ
	 * @throws	Exception		ファイル書き込み失敗。
	 */
	public static void writeOutputStream( final OutputStream os, final byte[] data ) throws Exception {
		// The stream is always closed, even when the write fails; close errors are ignored.
		try {
			os.write( data );
		} catch ( Exception e ) {
			throw e;
		} finally {
			if ( os != null ) {
				try {
					os.close();
				} catch ( Exception e ) { ; }
			}
		}
	}
	
	/**
	 * 入力ストリーム読み込み用の読み込み。
	 * @param	is	入力ストリーム
	 * @return	データ
	 * @throws	Exception	ファイル読み込み失敗。
	 */
	public static byte[] readInputStream( final InputStream is ) throws Exception {
		final byte[] data;
		ByteArrayOutputStream bytesOut = null;
		try {
			final byte[] work = new byte[FFile.WORK_SIZE];
			bytesOut = new ByteArrayOutputStream();
			while ( true ) {
				final int size = is.read( work );
				// Stops on -1 at end of stream, and also on a 0-byte read.
				if ( 1 > size ) {
					break;
				}
				bytesOut.write( work, 0, size );
			}
			data = bytesOut.toByteArray();
		} catch ( Exception e ) {
			throw e;
		} finally {
			try {
				if ( is != null ) {
					is.close();
				}
				if ( bytesOut != null ) {
					bytesOut.close();
				}
			} catch ( Exception e ) { ; }
		}
		return data;
	}
	
	/**
	 * 空き容量を取得。
	 * @param isStorage trueなら内部メモリの、falseなら外部ＳＤカードの空き容量を調べる。
	 * @return キロバイト単位の空き容量
	 */
	public static long getRestKB( final boolean isStorage ) {
		String path;
		if ( isStorage ) {
			path = Environment.getDataDirectory().getPath();
		} else {
			path = Environment.getExternalStorageDirectory().getPath();
		}
		final StatFs sf = new StatFs( path );
		final int avaBlock = sf.getAvailableBlocks();
		final int blockSize = sf.getBlockSize();
		// Cast to long before multiplying, so the product cannot overflow int: 1,000,000 blocks ×
		// 4096 bytes = 4,096,000,000 bytes, which is 4,000,000 KB.
		return ((long) avaBlock) * blockSize / 1024;
	}
}
