package com.cyderex.commons.jersey.media.multipart;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

import org.glassfish.jersey.media.multipart.BodyPartEntity;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;

/**
 * A utility class for {@link FormDataBodyPart}s.
 */
public final class MultiParts {

  /**
   * Instantiates a new multi parts.
   */
  private MultiParts() {
  }

  /**
   * Update the file name disposition in a {@link FormDataContentDisposition}.
   * 
   * @param fileName
   *          The new file name
   * @param part
   *          The part to update
   */
  public static void updateFileName(String fileName, FormDataBodyPart part) {
    // oldDisp must be non-null; its name and dates are carried into the replacement.
    FormDataContentDisposition oldDisp = part.getFormDataContentDisposition();
    // Only name, file name, dates and size are copied, so any other field of the old disposition
    // is dropped.
    FormDataContentDisposition newDisp = FormDataContentDisposition.name(oldDisp.getName()).creationDate(oldDisp.getCreationDate())
        .fileName(fileName).modificationDate(oldDisp.getModificationDate()).readDate(oldDisp.getReadDate()).size(oldDisp.getSize()).build();
    part.setFormDataContentDisposition(newDisp);
  }

  /**
   * Return a {@link ByteSource} representing the {@link BodyPartEntity} content.
   * 
   * The returned {@link ByteSource} will expose the input stream contents through its
   * {@link ByteSource#openStream()} method.
   * 
   * @param entity
   *          The entity to wrap
   * @return the byte source wrapping the entity
   */
  public static ByteSource asByteSource(BodyPartEntity entity) {
    return new BodyPartEntitySource(entity);
  }
  
  /** A simple {@link ByteSource} wrapper around a {@link BodyPartEntity} .*/
  private static final class BodyPartEntitySource extends ByteSource{
    private final BodyPartEntity entity;
    
    /**
     * Instantiates a new body part entity source.
     *
     * @param entity the entity
     */
    BodyPartEntitySource(BodyPartEntity entity){
      this.entity=entity;
    }
    
    /* (non-Javadoc)
     * @see com.google.common.io.ByteSource#openStream()
     */
    @Override
    public InputStream openStream() throws IOException{
      // Guava's ByteSource opens a fresh stream per operation, so using the source twice relies on
      // the entity returning readable content on each call.
      return entity.getInputStream();
    }
  }
  
}
