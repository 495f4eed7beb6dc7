// Stand-in for the shared BaseImageService: images kept in a local folder and served under a base URL.
package at.letto.service.base;

import at.letto.globalinterfaces.ImageService;

import java.io.File;

public class BaseImageService implements ImageService {

    private final String imageUri;

    public BaseImageService(String localPath, String imageUri, boolean createPath) {
        this.imageUri = imageUri.endsWith("/") ? imageUri : imageUri + "/";
        if (createPath) new File(localPath).mkdirs();
    }

    @Override
    public String getURL(String name) {
        return imageUri + name;
    }
}
