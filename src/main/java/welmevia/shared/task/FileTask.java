/*
 * Declares the file.move, file.copy and file.delete tasks as a proxy interface returning futures,
 * with Impl holding the task bodies that act on FileRefs. Each interface method is paired with its
 * body by the task name.
 */
package welmevia.shared.task;

import welmevia.shared.io.filestore.FileRef;

public interface FileTask {

    @Task("file.move")
    public TaskFuture moveFile(FileRef sourceFile, FileRef destFile);

    @Task(value = "file.copy")
    public TaskFuture copyFile(FileRef sourceFile, FileRef destFile);

    @Task(value = "file.delete")
    public TaskFuture deleteFile(FileRef file, TaskFuture... gates);

    public static class Impl {

        @Task(value = "file.move")
        public void moveFile(FileRef sourceFile, FileRef destFile) throws Exception {
            sourceFile.moveTo(destFile);
        }

        @Task(value = "file.copy")
        public void copyFile(FileRef sourceFile, FileRef destFile) throws Exception {
            sourceFile.copyTo(destFile);
        }

        @Task(value = "file.delete")
        public void deleteFile(FileRef file, TaskFuture gates[]) throws Exception {
            if (TaskFuture.allSuccess(gates)) {
                file.removeIfExists();
            }
        }
    }
}
