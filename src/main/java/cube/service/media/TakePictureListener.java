package cube.service.media;

import java.io.File;

/**
 * Receives a picture taken from the camera preview.
 */
public interface TakePictureListener {

    /**
     * The picture was saved as a JPEG file.
     */
    void onPictureTaken(File picture);
}
