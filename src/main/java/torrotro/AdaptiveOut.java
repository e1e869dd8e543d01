package torrotro;

import com.diogonunes.jcolor.Ansi;
import com.diogonunes.jcolor.AnsiFormat;
import com.diogonunes.jcolor.Attribute;

import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsException;
import il.ac.bgu.cs.bp.bpjs.internal.ScriptableUtils;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.stream.Collectors;

import org.apache.commons.exec.OS;
import org.mozilla.javascript.RhinoException;

import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.EnvironmentUtils;
import torrotro.util.JsUtils;

/**
 * A console log manager that takes the current output mode into account, providing simple/formatter output as needed.
 *
 */
public abstract class AdaptiveOut {
    
    /**
     * Shared by every caller of get; each get(conf) call may replace it.
     */
    private static AdaptiveOut instance;
    
    /**
     * Declaration order is the severity order, and compareTo relies on it. A message is printed
     * when its level is at or after the current level, so reordering these constants changes what
     * gets filtered.
     */
    public enum Level{

        Fine( new AnsiFormat(Attribute.CYAN_TEXT()), "FINE" ),
        Info( new AnsiFormat(Attribute.NONE()), "INFO" ),
        Warn( new AnsiFormat(Attribute.YELLOW_TEXT()), "WARN" ),
        Mark( new AnsiFormat(Attribute.BRIGHT_MAGENTA_TEXT(), Attribute.BOLD()), "MARKED" ),
        /**
         * The name is padded to four characters to line up with FINE, INFO and WARN.
         */
        Error( new AnsiFormat(Attribute.YELLOW_TEXT(), Attribute.RED_BACK(), Attribute.BOLD()), "ERR " );
        
        final AnsiFormat format;
        final String logName;
        
        Level( AnsiFormat aFormat, String aLogName ) {
            format = aFormat;
            logName = aLogName;
        }
    }

    /**
     * Returns the default logger, using plain out, or ANSI color out if the console supports it. 
     * 
     * @return An instance of {@link AdaptiveOut}
     */
    public static AdaptiveOut get( RunOptions conf ){
        
        // Without an attached console, for example when output is piped, the logger is always
        // plain, whatever the options say.
        if ( System.console() == null ) {
            instance = new PlainOut();
            
        } else if ( (conf != null) && !conf.get( Config.Keys.NO_COLOR, Boolean.class )) {
            // A Windows console that fails the check below still gets colors when TERM is set.
            if ( OS.isFamilyWindows() && colorWindowsConsole()) {
                instance = new AnsiColorOut();
                
            } else if (System.getenv().get("TERM") != null) {
                instance = new AnsiColorOut();
                
            }
        }
        
        // If neither branch above assigned a logger, whatever instance was stored earlier is
        // returned. A PlainOut is created only when nothing was stored yet.
        return (instance != null) ? instance : (instance = new PlainOut());
    }
    
    /**
     * Reuses any stored logger. Otherwise get(null) yields a plain one, because colors need
     * options that do not turn them off.
     */
    public static AdaptiveOut get() {
        return ( instance != null ) ? instance : get( null );
    }
    
    /**
     * The last element is the top of the stack. pushStage adds at the end, popStage removes from
     * the end, and a single stage is read with getFirst.
     */
    protected final Deque<String> stageStack = new ArrayDeque<>();
    /**
     * Captured when the logger is built, so a later System.setOut does not redirect this logger.
     */
    protected final PrintStream out = System.out;
    protected Level level = Level.Info;

    /**
     * Add a new stage to the stage stack.
     * @param newStage logging {@link AdaptiveOut#stageStack}
     */
    public void pushStage( String newStage ){
        stageStack.add(newStage);
    }

    /**
     * Removes the top stage stack element
     */
    public void popStage(){
        // Popping an empty stack does nothing.
        if ( !stageStack.isEmpty() ) stageStack.removeLast();
    }
    

    /**
     * Changes the current execution stage, by switching the top element in the stack with the requested stage.
     * @param newStage The requested execution stage.
     */
    public void swapStage( String newStage ){
        // On an empty stack this simply pushes newStage.
        popStage();
        pushStage(newStage);
    }

    /**
     * Logs message with FINE level. See {@link AdaptiveOut#log(torrotro.AdaptiveOut.Level, java.lang.String) }
     * @param msg Message to log.
     * @return AdaptiveOut
     */
    public AdaptiveOut fine( String msg ) {
        return log( Level.Fine, msg );
    }


    /**
     * Logs message with INFO level. See {@link AdaptiveOut#log(torrotro.AdaptiveOut.Level, java.lang.String) }
     * @param msg Message to log.
     * @return AdaptiveOut
     */
    public AdaptiveOut info( String msg ) {
        return log( Level.Info, msg );
    }


    /**
     * Logs message with Mark level. See {@link AdaptiveOut#log(torrotro.AdaptiveOut.Level, java.lang.String) }
     * @param msg Message to log.
     * @return AdaptiveOut
     */
    public AdaptiveOut mark( String msg ) {
        
        return log( Level.Mark, msg );
    }

    /**
     * Logs message with WARN level. See {@link AdaptiveOut#log(torrotro.AdaptiveOut.Level, java.lang.String) }
     * @param msg Message to log.
     * @return AdaptiveOut
     */
    public AdaptiveOut warn( String msg ) {
        return log( Level.Warn, msg );
    }
    
    /**
     * Logs message with ERROR level. See {@link AdaptiveOut#log(torrotro.AdaptiveOut.Level, java.lang.String) }
     * @param msg Message to log.
     * @return AdaptiveOut
     */
    public AdaptiveOut error( String msg ) {
        return log( Level.Error, msg );
    }
    
    /**
     * Logs Exception with ERROR level. See {@link AdaptiveOut#logError(torrotro.AdaptiveOut.Level, java.lang.String, java.lang.Throwable) }
     * @param exception Exception to log.
     * @return AdaptiveOut
     */
    public AdaptiveOut logError( Throwable exception ){
        return logError( Level.Error, "", exception );
    }

    /**
     * Logs Exception with level FINE. See {@link AdaptiveOut#logError(torrotro.AdaptiveOut.Level, java.lang.String, java.lang.Throwable) }
     * @param exception
     */
    public void fine( Throwable exception ) {
        logError( Level.Fine, "", exception );
    }
    
    /**
     * Logs Exception with givet level. See {@link AdaptiveOut#logError(torrotro.AdaptiveOut.Level, java.lang.String, java.lang.Throwable) }
     * @param l
     * @param e
     * @return AdaptiveOut
     */
    public AdaptiveOut log( Level l, Exception e ) {
        return logError( l, "", e );
    }
    
    /**
     * Generates a PrintStream that logs to this logger using the given level
     * @param l The logging level to be used
     * @return PrintStream using this instance of Logger as it's output stream
     */
    public PrintStream asStream( Level l ) {
        return new PrintStream( new OutputStream() {
            final StringBuilder buffer = new StringBuilder();
            
            @Override
            public void write( int b ) throws IOException {
                // Each byte is taken as one char. A newline ends the current line and is itself
                // never logged.
                char c = (char)b;
                if ( c == '\n' ) {
                    flush();
                } else {
                    buffer.append( c );
                }
            }

            @Override
            public void write( byte[] b , int off, int len) throws IOException {
                // Bytes are decoded with the platform charset. split with limit -1 keeps trailing
                // empty pieces, so "a\nb\n" gives ["a","b",""]: "a" completes whatever was
                // buffered and is logged, then "b" is logged, and the empty piece logs nothing.
                // "a\nb" gives ["a","b"]: "a" is logged and "b" stays buffered until a later
                // newline, flush or close.
                String res = new String(b,off,len);
                if ( res.contains( "\n" ) ) {
                    final String[] comps = res.split("\n", -1);
                    buffer.append(comps[0]);
                    flush();
                    if (res.endsWith("\n")) {
                        for ( int i=1 ; i<comps.length ; i++ ) {
                            buffer.append(comps[i]);
                            flush();
                        }
                    } else {
                        for ( int i=1 ; i<comps.length-1 ; i++ ) {
                            buffer.append(comps[i]);
                            flush();
                        }
                        buffer.append(comps[comps.length-1]);
                    }
                } else {
                    buffer.append(res);
                }
                
            }
            
            @Override
            public void close() throws IOException {
                flush();
                super.close();
            }

            @Override
            public void flush() throws IOException {
                // An empty buffer logs nothing, so blank lines and repeated newlines never produce
                // empty log entries.
                if (buffer.length() > 0) {
                    // Each completed line becomes one call to the outer log at level l, so level
                    // filtering and the stage prefix apply to every line.
                    AdaptiveOut.this.log( l, buffer.toString());
                    buffer.setLength( 0 );
                }
                super.flush();
            }
        });
    }
    
    /**
     * Returns an (adaptive) string representation of the event: its name and, if present, its data, formatted
     * according to the console's capabilities.
     * @param evt The event to present
     * @return A string representation of the event.
     */
    public abstract String event( BEvent evt );
    
    /**
     * Pretty-prints Torrotro logo on console.
     */
    public abstract void printLogo();
    
    /**
     * Logs a Throwable object by printing the whole stack trace in case of a JavaScript error, or simple Java exception
     * otherwise.
     * @param l Log level.
     * @param msgPrfx log prefix
     * @param exception Throwable to log.
     * @return AdaptiveOut
     */
    public AdaptiveOut logError( Level l, String msgPrfx, Throwable exception ) {
        // The level check comes first, so nothing is formatted for filtered-out exceptions. The
        // prefix builder is mutable because the Java path adds one space per cause.
        if ( level.compareTo(l) <= 0) {
            StringBuilder msgPrfxBuilder = new StringBuilder(msgPrfx);
            Throwable curThr = exception;
            if (JsUtils.isJSException(exception)) {
                handleJSException(l, curThr, msgPrfxBuilder);
            } else {
                handleJavaException(l, curThr, msgPrfxBuilder);
            }
        }
        return this;
    }
    
    /**
     * returns the exception message of throwable.
     * if it exists, we take if from throwable.getMessage()
     * else we take it from throwable.getClass().getSimpleName();
     * @param t
     * @return The exception text
     */
    public String getExceptionMessage(Throwable t){
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }

    /**
     * handle js exception (which might be nested!)
     * @param l
     * @param curThr
     * @param msgPrfxBuilder
     */
    private void handleJSException(Level l, Throwable curThr, StringBuilder msgPrfxBuilder) {
        // Walks the cause chain to the first Rhino exception. If the chain holds neither a Rhino
        // exception nor a qualifying BPjsException, nothing at all is logged.
        while(curThr != null) {
            if (curThr instanceof RhinoException) {
                // The message is logged without the prefix; only the script stack lines below
                // carry it.
                log(l, getExceptionMessage(curThr));
                jsStackTracelog(l, msgPrfxBuilder, (RhinoException) curThr);
                break;
            } else if ((curThr instanceof BPjsException) && !(curThr.getCause() instanceof RhinoException)) {
                //a BPjsException not caused by a Rhino exception: log its cause (or itself, if it has none) as a Java exception
                handleJavaException(l, (curThr.getCause() != null) ? curThr.getCause() : curThr, msgPrfxBuilder);
                break;
            }
            curThr = curThr.getCause();
        }
    }
    
    /**
     * handle java exceptions
     * @param l
     * @param curThr
     * @param msgPrfxBuilder
     */
    private void handleJavaException(Level l, Throwable curThr, StringBuilder msgPrfxBuilder) {
        // The message line is always logged. Stack frames follow only when the logger's own level
        // is Fine, whatever level l is.
        log(l, msgPrfxBuilder + " " + getExceptionMessage(curThr));
        if ( level == Level.Fine ) {
            
            while( curThr != null ){
                for ( StackTraceElement ste : curThr.getStackTrace() ) {
                    log(l, msgPrfxBuilder + " " + ste.getClassName() + "::" + ste.getMethodName()
                             + " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
                }
                curThr = curThr.getCause();

                if (curThr != null) {
                    // The cause is printed through its toString.
                    log(l, msgPrfxBuilder + " Caused by: " + curThr);
                    // Each cause indents its frames one more space. With an empty prefix, the top
                    // frames start with one space and the first cause's frames start with two.
                    msgPrfxBuilder.append(" ");
                }
                
            }
        }
    }

    /**
     * log JS stack trace
     * @param l
     * @param msgPrfxBuilder
     * @param rh 
     */
    private void jsStackTracelog(Level l, StringBuilder msgPrfxBuilder, RhinoException rh) {
        String scsttr = rh.getScriptStackTrace();
        log(l, "Stack trace:");
        // Without a limit, split drops trailing empty pieces, so a final newline adds no empty
        // line.
        for (String str : scsttr.split("\n")) {
            log(l, msgPrfxBuilder + " " + str);
        }
    }

    /**
     * Adaptively logs a line of text with the given log level and current stage.
     * @param l The logging level to log the text
     * @param text The text to log.
     * @return An instance of AdaptiveOut
     */
    public abstract AdaptiveOut log( Level l, String text );

    /**
     * Returns current logging level.
     * @return Logging level
     */
    public Level getLevel() {
        return level;
    }

    /**
     * Changes the program logging level.
     * @param level The logging level to be set.
     */
    public void setLevel(Level level) {
        this.level = level;
    }

    /**
     * Normalizes the stage name ensuring it's width is at least 5 cheracters
     * @param stageName the stage name to normalize
     * @return A string representing the stage name with at least 5 characters.
     */
    protected String minStageWidth(String stageName) {
        // "RUN" becomes "RUN  " (padded to exactly five), while "CONFIG" is left unchanged.
        return stageName.length() < 5 ? (stageName + "    ").substring(0, 5) : stageName;
    }
    
    /**
     * Returns true if Windows console is capable of supporting ANSI colors (Windows 10 and above). False otherwise. 
     * @return Boolean indicating supporting ANSI colors.
     */
    private static boolean colorWindowsConsole() {
        // The registry query always runs, even when the version is below 10, because both values
        // are computed before the check.
        double osVersion = Double.parseDouble(System.getProperty("os.version"));
        String virtualTerminalLevel = EnvironmentUtils.execCommand(
            "reg", "query", "HKCU\\CONSOLE\\", "/v", "VirtualTerminalLevel");
        
        // Colors require both version 10 or later and a VirtualTerminalLevel query output
        // containing "0x1".
        return (osVersion >= 10.0) && virtualTerminalLevel.contains("0x1");
    }

    static class PlainOut extends AdaptiveOut {
        /**
         * Logs a line of text with the given log level and current stage.
         *  PlainOut implementation uses the simplest type of text output (no colors, no decorations).
         * @param l The logging level to log the text
         * @param text The text to log.
         * @return An instance of AdaptiveOut
         */
            @Override
            public AdaptiveOut log(Level l, String text) {
            //adaptive out will check / fit with level settings before prosecuting
            if ( level.compareTo( l ) <= 0 ) {
                // A single stage is padded and bracketed, as in "[SETUP] ". Several stages are
                // joined with ">", as in "[SETUP>BUILD] ", and an empty stack gives "[] ".
                String stage = (stageStack.size() == 1)
                ? ("[" + minStageWidth(stageStack.getFirst())  + "] ")
                : stageStack.stream().collect( Collectors.joining( ">", "[", "] ") );
                out.println( getLogByLevel(l, text, stage) );
            }

            return this;
        }

        private String getLogByLevel(Level l, String text, String stage) {
            if (l.equals(Level.Mark)) {
                // Marked lines carry no level name, only asterisks around the text.
                return stage + " **** " + text + " ****";
            }
            return stage +  l.logName + " " + text;
        }
        
        @Override
        public String event( BEvent evt ) {
            
            String evtName = evt.getName();
            // A nameless event is shown as "-x-".
            evtName = (evtName != null) ? evtName : "-x-";
            
            StringBuilder eventAnsiStr = new StringBuilder()
                .append( "[" )
                .append( evtName );
            
            if ( evt.getData() != null ) {
                String dataStr = ScriptableUtils.stringify( evt.getData() );
                // Data that stringifies to "undefined" is left out, giving just "[name]".
                if ( !dataStr.equals("undefined") ) {
                    eventAnsiStr.append(" ").append( dataStr );
                }
            }
            
            return eventAnsiStr.append("]").toString();
        }
        
        @Override
        public void printLogo(){
            out.println( "  /\\\n /XX\\\n{XXXX#####################################\n"
                +" \\XX/ / _ \\_______ _  _____ ___  ___  ___\n"
                + "  \\/ / ___/ __/ _ \\ |/ / -_) _ \\/ _ \\/ _ \\\n"
                + "    /_/  /_/  \\___/___/\\__/_//_/\\_, /\\___/\n"
                + "                               /___/");
        }
    }
    
    static class AnsiColorOut extends AdaptiveOut {

        private final AnsiFormat stageFormat =  new AnsiFormat( Attribute.YELLOW_TEXT() );
        
        /**
         * Logs a line of text with the given log level and current stage.
         * AnsiColorOut implementation adaptively uses ANSI colors.
         * @param l The logging level to log the text
         * @param text The text to log.
         * @return An instance of AdaptiveOut
         */
        @Override
        public AdaptiveOut log(AdaptiveOut.Level l, String text) {
            //adaptive out will check / fit with level settings before prosecuting
            if ( level.compareTo( l ) <= 0 ) {
                // No padding here. The brackets are added around the colored stage in
                // getLogByLevel.
                String stage = (stageStack.size() == 1)
                      ? stageStack.getFirst()
                      : stageStack.stream().collect( Collectors.joining( ">") );
   
                out.println( getLogByLevel(l, text, stage) );
            }
            return this;
        }
        
        private String getLogByLevel(Level l, String text, String stage) {
            if (l.equals(Level.Mark)) {
                // For Mark the whole text is colored and no level name is shown. For other levels
                // only the level name is colored.
                return "[" + stageFormat.format(stage)  + "] " + l.format.format(text);
            }
            return "[" + stageFormat.format(stage)  + "] " + l.format.format(l.logName) + " " + text;
        }

        @Override
        public String event( BEvent evt ) {
            
            String evtName = evt.getName();
            evtName = (evtName != null) ? evtName : "-x-";
            
            StringBuilder eventAnsiStr = new StringBuilder()
                .append( "[" )
                .append( Ansi.colorize(evtName, Attribute.YELLOW_TEXT()) );
            
            if ( evt.getData() != null ) {
                String dataStr = ScriptableUtils.stringify( evt.getData() );
                if ( !dataStr.equals("undefined") ) {
                    eventAnsiStr.append(" ").append( Ansi.colorize(dataStr, Attribute.CYAN_TEXT()) );
                }
            }

            return eventAnsiStr.append("]").toString();
        }

        @Override
        public void printLogo(){
            out.println( Ansi.colorize("  /\\\n", Attribute.BRIGHT_GREEN_TEXT())
                + Ansi.colorize(" /XX\\\n", Attribute.BRIGHT_GREEN_TEXT())
                + Ansi.colorize("{XXXX#####################################\n", Attribute.BRIGHT_GREEN_TEXT())
                + Ansi.colorize(" \\XX/", Attribute.GREEN_TEXT())
                + Ansi.colorize(" / _ \\_______ _  _____ ___  ___  ___\n", Attribute.BRIGHT_WHITE_TEXT())
                + Ansi.colorize("  \\/", Attribute.GREEN_TEXT())
                + Ansi.colorize(" / ___/ __/ _ \\ |/ / -_) _ \\/ _ \\/ _ \\\n", Attribute.BRIGHT_WHITE_TEXT())
                + Ansi.colorize("    /_/  /_/  \\___/___/\\__/_//_/\\_, /\\___/\n", Attribute.WHITE_TEXT())
                + Ansi.colorize("                               /___/", Attribute.WHITE_TEXT()));
        }
    }
}
