/* Stand-in for the eID card library (see BeID): the photo file, a JPEG. */
package be.belgium.eid.objects;

public class IDPhoto {

    private final byte[] photo;

    public IDPhoto(byte[] photo) {
        this.photo = photo;
    }

    public byte[] getPhoto() {
        return photo;
    }
}
