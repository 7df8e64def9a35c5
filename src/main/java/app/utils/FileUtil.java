/*
 * Bundles static file helpers: whole-file reads into strings or Base64, line counting and in-place
 * line removal for text files, a file picker that remembers its last folder through Pref, and a
 * size formatter. The methods share no state; sanitizeFile chains getLineCount into
 * removeFirstLinesFromFile. Most helpers catch I/O failures and return a neutral value ("", 0, -1,
 * null or false) instead of throwing, so callers must treat those values as possible errors.
 */
package app.utils;

import app.core.logging.Logger;
import app.core.utilities.Pref;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;

/**
 * The Class FileUtil.
 */
public class FileUtil {

    /**
     * File to base 64 string.
     *
     * @param file the file
     * @return the string
     */
    public static final String fileToBase64String(File file) {
        // The whole file is loaded into memory before encoding; on a read failure encoded stays
        // null and an empty string is returned.
        byte[] encoded = null;
        try {
            encoded = Base64.getEncoder().encode(FileUtils.readFileToByteArray(file));
        } catch(IOException e) {
            e.printStackTrace();
        }
        if(encoded == null) {
            return "";
        } else {
            // Base64 output contains only ASCII characters, so decoding with US_ASCII reproduces
            // it exactly.
            return new String(encoded, StandardCharsets.US_ASCII);
        }
    }

    /**
     * Read file.
     *
     * @param path     the path
     * @param encoding the encoding
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    static public String readFile(String path, Charset encoding) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }

    /**
     * Read from input stream.
     *
     * @param inputStream the input stream
     * @return the string
     */
    static public String readFromInputStream(InputStream inputStream) {
        // Closing the reader also closes the caller's stream; bytes are decoded with the platform
        // default charset.
        try(BufferedReader br = new BufferedReader(
                new InputStreamReader(inputStream))) {
            StringBuilder resultStringBuilder = new StringBuilder();
            String line;
            while(( line = br.readLine() ) != null) {
                // Every line, including the last, gets a trailing newline, so CRLF input comes
                // back with plain newlines and "a" becomes "a\n".
                resultStringBuilder.append(line).append("\n");
            }
            return resultStringBuilder.toString();
        } catch(IOException e) {
            return "";
        }
    }

    /**
     * Count lines from input stream.
     *
     * @param inputStream the input stream
     * @return the int
     */
    static public int countLinesFromInputStream(InputStream inputStream) {
        int count = 0;
        try(BufferedReader br = new BufferedReader(
                new InputStreamReader(inputStream))) {
            String line;
            while(( line = br.readLine() ) != null) {
                // Blank lines are not counted, so "a\n\nb" yields 2; a read failure returns 0, the
                // same as an empty stream.
                if(!line.isEmpty()) {
                    count++;
                }
            }
            return count;
        } catch(IOException e) {
            return 0;
        }
    }

    /**
     * Request a File from the user.
     *
     * @param ref        the ref
     * @param title      the title
     * @param filesTitle the files title
     * @param filesExt   the files ext
     * @return the file
     */
    public static File requestFile(Stage ref, String title, String filesTitle, String filesExt) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(filesTitle, filesExt));

        String lastUsedPath = Pref.get().getLastPathFile();

        // Only a remembered folder that still exists becomes the starting directory; otherwise the
        // chooser uses its default.
        if(!lastUsedPath.isEmpty()) {
            File path = new File(lastUsedPath);
            if(path.exists()) {
                fileChooser.setInitialDirectory(new File(lastUsedPath));
            }
        }

        File chosenFile = fileChooser.showOpenDialog(ref);

        // The parent folder is stored, not the file, so the next call opens in the same place; a
        // cancelled dialog leaves the stored path unchanged.
        if(chosenFile != null && chosenFile.getParent() != null) {
            Pref.get().setLastPathFile(chosenFile.getParent());
        }

        return chosenFile;
    }

    /**
     * Remove a File.
     *
     * @param file the file
     */
    public static void removeFile(File file) {
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     * Only resolves the parent directory; nothing is deleted.
     *
     * @param tempFileLocation the temp file location
     */
    public static void removeDir(File tempFileLocation) {
        tempFileLocation.getParent();
    }

    /**
     * Gets the readable size.
     *
     * @param size the size
     * @return the readable size
     */
    public static String getReadableSize(long size) {
        // Zero and negative sizes return early, which also keeps Math.log10 away from non-positive
        // input.
        if(size <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The unit index is the integer part of log base 1024: for 1536 bytes
        // log10(1536)/log10(1024) is about 1.06, giving index 1, and 1536/1024 formats as "1.5
        // KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Sanitize a log file by removing the first half of its lines.
     *
     * @param filename the filename
     */
    public static void sanitizeFile(String filename) {
        try {
            int count = FileUtil.getLineCount(filename);
            // Integer division rounds down, so a count of 7 passes 3; any failure in either step
            // is silently ignored.
            int half = count / 2;
            FileUtil.removeFirstLinesFromFile(half, filename);
        } catch(Exception f) {
        }
    }

    /**
     * Remove first X lines from file.
     *
     * @param linecount the linecount
     * @param filename  the filename
     */
    public static void removeFirstLinesFromFile(int linecount, String filename) {
        try {
            int counter = 0;
            File path = new File(filename);
            Scanner scanner = new Scanner(path, "UTF-8");
            ArrayList<String> lines = new ArrayList<String>();
            while(scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if(counter >= linecount) {
                    lines.add(line);
                }
                counter++;
            }
            // A marker line is appended after the kept lines so the rewritten file shows it was
            // trimmed.
            lines.add("*** Log file has been sanitized... ***");
            scanner.close();
            // The file is overwritten from the start with the buffered lines, each ending in a
            // plain newline; all kept content is held in memory between reading and writing.
            FileWriter writer = new FileWriter(path, StandardCharsets.UTF_8);
            for(String line : lines) {
                writer.write(line + "\n");
            }
            writer.close();
            lines.clear();
        } catch(Exception f) {
            // Errors are only logged; the caller receives no signal.
            Logger.get().logError("File Input/Output", "Cannot reduce text file in half");
        }
    }

    /**
     * Gets the line count.
     *
     * @param filename   the filename
     * @return the line count
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static int getLineCount(String filename) throws IOException {
        final int BUF_SIZE = 1024; //1K chars
        InputStream is = new BufferedInputStream(new FileInputStream(filename));
        try {
            byte[] c = new byte[BUF_SIZE];
            int readChars = is.read(c);
            // Newline bytes are counted without decoding text; an empty file returns 0 here.
            if(readChars == -1) {
                // bail out if nothing to read
                return 0;
            }

            int count = 0;
            // Full buffers are scanned in this loop; the first short read drops to the loop below,
            // which scans only the bytes actually read and keeps reading until end of stream.
            while(readChars == BUF_SIZE) {
                for(int i = 0; i < BUF_SIZE; ) {
                    if(c[i++] == '\n') {
                        ++count;
                    }
                }
                readChars = is.read(c);
            }

            // count remaining characters
            while(readChars != -1) {
                System.out.println(readChars);
                for(int i = 0; i < readChars; ++i) {
                    if(c[i] == '\n') {
                        ++count;
                    }
                }
                readChars = is.read(c);
            }
            c = new byte[0];
            is.close();

            // "a\nb\n" counts 2 and "a\nb" counts 1; a non-empty file with no newline at all
            // reports 1.
            return count == 0 ? 1 : count;
        } finally {
            is.close();
        }
    }

    /**
     * Gets the line count 2.
     *
     * @param filename the filename
     * @return the line count 2
     */
    public static int getLineCountV2(String filename) {
        try {
            // Reads every line with the platform default charset; -1 separates a read failure from
            // an empty file's 0.
            return FileUtils.readLines(new File(filename)).size();
        } catch(IOException e) {
            return -1;
        }
    }

    /**
     * Gets the line at line number.
     *
     * @param filepath   the filepath
     * @param fileNumber the file number
     * @return the line
     */
    public static String getLine(String filepath, int fileNumber) {
        try {
            List<String> lines = FileUtils.readLines(new File(filepath), StandardCharsets.UTF_8);
            // fileNumber is 1-based: a number past the last line returns null, while zero or
            // negative values are clamped to the first line, so for a 3-line file 3 gives the
            // third line and 0 gives the first.
            if(lines.size() < fileNumber) {
                return null;
            }
            return lines.get(Math.min(lines.size() - 1, Math.max(0, fileNumber - 1)));
        } catch(IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks if a file is not useable by TP.
     *
     * @param file the file
     * @return true, if file is not useable by TP
     */
    public static boolean isFileNotUsableForTouchPortal(File file) {

        if(!file.exists()) {
            return true;
        }

        FileOutputStream fos = null;
        try {
            // Opening in append mode tests write access without truncating; a
            // FileNotFoundException, thrown when the file cannot be opened for writing, marks it
            // unusable, while a failure on close still reports it usable.
            fos = new FileOutputStream(file, true);
            fos.close();
        } catch(FileNotFoundException ex) {
            return true;
        } catch(IOException ex2) {
            return false;
        }
        return false;
    }

    /**
     * Remove selected lines from file.
     *
     * @param file        the file path
     * @param lineNrStart the line nr start
     * @param lineNrEnd   the line nr end
     * @return true, if the lines were successfully removed from the text file.
     */
    public static boolean removeLinesFromFile(String file, int lineNrStart, int lineNrEnd) {
        try {

            int counter = 0;

            File path = new File(file);

            Scanner scanner = new Scanner(path, StandardCharsets.UTF_8);

            ArrayList<String> lines = new ArrayList<String>();

            while(scanner.hasNextLine()) {

                counter++;

                String line = scanner.nextLine();

                if(counter > lineNrEnd || counter < lineNrStart) {
                    lines.add(line);
                }
            }

            scanner.close();

            // Reading and writing both use UTF-8.
            FileWriter writer = new FileWriter(path, StandardCharsets.UTF_8);
            for(String line : lines) {
                writer.write(line + "\n");
            }
            writer.close();

            lines.clear();
            return true;

        } catch(Exception f) {
            Logger.get().logError("File Input/Output", "Could not remove the lines from files: " + f.getMessage());
            // Any failure is logged with its message and reported as false.
            return false;
        }
    }

}
