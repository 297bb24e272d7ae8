/*
 * Builds the dependency-injection context for image handling by registering a factory for each
 * service under a type or a string key. Factories resolve what they need from the DiSession at
 * creation time, so a service can depend on others registered here, such as the ImageManipulator
 * needing ExifTool, ImageCommands and ImageInterrogator. Singletons are shared for the context's
 * lifetime, while request-scoped entries are built anew for each request. TEMP_FILE_STORE and
 * CMD_SEARCH_PATH are read with getInstance and so must resolve, whereas EXIFTOOL_CMD and
 * RAW_PROCESSOR fall back to defaults.
 */
package welmevia.shared.imageman2;

import com.thebuzzmedia.exiftool.ExifTool;

import welmevia.shared.di.DiContext;
import welmevia.shared.di.DiFactory;
import welmevia.shared.di.DiFactoryStartup;
import welmevia.shared.di.DiSession;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.di.MutableDiContext;
import welmevia.shared.io.filestore.ClasspathFileStore;
import welmevia.shared.io.filestore.FileStore;
import welmevia.shared.util.CmdGenerator;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ImageManDiContext {
    /**
     * String keys for values looked up by name, as opposed to the services registered under their
     * class.
     */
    public final static String TEMP_FILE_STORE = "temp.store";
    public final static String CMD_SEARCH_PATH = "cmdSearchPath";
    public final static String EXIFTOOL_CMD = "exiftoolCmd";
    public final static String S_RGB_COLOR_PROFILE_FILE = "sRGB_color_profile_file";
    public final static String RAW_PROCESSOR = "raw_processor";

    /**
     * Returns a new context on each call; the usage string is handed to MutableDiContext along
     * with this class.
     */
    public static DiContext build(String usage) {

        MutableDiContext context = new MutableDiContext(ImageManDiContext.class, usage);

        // Singleton, so the colour profile is written to the temp store once per context and the
        // same path string is reused by every manipulator.
        context.registerSingleton(S_RGB_COLOR_PROFILE_FILE, String.class, new DiFactory<String>() {
            @Override
            public String newInstance(@NotNull DiSession session) throws DiTransientException {
                try {
                    // Copies the "sRGB.icm" classpath resource into the temp file store and
                    // returns the resulting path.
                    return ClasspathFileStore.extractToPath(ImageManDiContext.class, "sRGB.icm"
                            , session.getInstance(TEMP_FILE_STORE, FileStore.class));
                } catch (IOException e) {
                    // An IOException during extraction is wrapped in DiTransientException, the
                    // only checked failure the factory may throw.
                    throw new DiTransientException(e);
                }
            }
        });

        //: one ExifTool process kept open for the lifetime of the context
        context.registerSingleton(ExifTool.class, new DiFactoryStartup<ExifTool>() {

            @Override
            public ExifTool newInstance(DiSession session) throws DiTransientException {

                // ExifTool is located through the same search path that ImageCommands uses.
                CmdGenerator cmdGenerator = new CmdGenerator(session.getInstance(CMD_SEARCH_PATH, String.class));
                // EXIFTOOL_CMD is optional, so it is read with tryInstance rather than
                // getInstance; without it the command is "exiftool".
                String cmd = cmdGenerator.find(session.tryInstance(EXIFTOOL_CMD, "exiftool"));
                // STAY_OPEN keeps the external process alive between calls, which is why
                // onShutdown must stop it; the run timeout is ten seconds, converted to
                // milliseconds as an int.
                ExifTool tool = new ExifTool(cmd, ExifTool.Feature.STAY_OPEN, ExifTool.Feature.MWG_MODULE)
                        .setRunTimeout(TimeDelta.seconds(10).getMillsInt());
                // Backup files ExifTool writes beside edited images are removed, and minor errors
                // do not fail a write.
                tool.setWriteOptions(tool.getWriteOptions().withDeleteBackupFile(true).withIgnoreMinorErrors(true));
                return tool;
            }

            @Override
            public void onShutdown(ExifTool instance) {
                // Stops the long-running ExifTool process when the context shuts down.
                instance.shutdown();
            }
        });

        //: new manipulator per request, closed on release
        context.registerRequest(ImageManipulator.class, new DiFactory<ImageManipulator>() {
            @Override
            public ImageManipulator newInstance(@NotNull DiSession session) throws DiTransientException {
                // RAW_PROCESSOR is optional and defaults to "dcraw"; the other arguments come from
                // the registrations in this context and the required keys.
                return new ImageManipulator(
                        session.getInstance(TEMP_FILE_STORE, FileStore.class),
                        session.tryInstance(RAW_PROCESSOR, "dcraw"),
                        session.getInstance(ExifTool.class),
                        session.getInstance(S_RGB_COLOR_PROFILE_FILE, String.class),
                        session.getInstance(ProcessInvoker.class),
                        session.getInstance(ImageCommands.class),
                        session.getInstance(ImageInterrogator.class)
                );
            }

            @Override
            public void release(ImageManipulator instance) {
                // Each request's manipulator is closed when the request releases it, so it must
                // not be kept past the request.
                instance.close();
            }
        });

        context.registerSingleton(ImageCommands.class, new DiFactory<ImageCommands>() {
            @Override
            public ImageCommands newInstance(@NotNull DiSession session) throws DiTransientException {
                // One command set, built from the search path, is shared by all manipulators and
                // interrogators.
                return new ImageCommands(session.getInstance(CMD_SEARCH_PATH, String.class));
            }
        });
        context.registerRequest(ProcessInvoker.class, new DiFactory<ProcessInvoker>() {
            @Override
            public ProcessInvoker newInstance(@NotNull DiSession session) throws DiTransientException {
                // A fresh DefaultInvoker for each request.
                return new DefaultInvoker();
            }
        });
        context.registerRequest(ImageInterrogator.class, new DiFactory<ImageInterrogator>() {
            @Override
            public ImageInterrogator newInstance(@NotNull DiSession session) throws DiTransientException {
                // Passes a ten-minute TimeDelta with the shared ExifTool and ImageCommands; a new
                // interrogator is built per request.
                return new DefaultImageInterrogator(
                        TimeDelta.minutes(10),
                        session.getInstance(ExifTool.class),
                        session.getInstance(ImageCommands.class)
                );
            }
        });

        return context;
    }
}
