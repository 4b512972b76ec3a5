/*
 * Re-encodes a base64 data-URL image as a JPEG at very low quality and returns it as a new data
 * URL. If any step fails, it returns the input unchanged. Start and finish times and a compressed
 * flag go into the Log4j ThreadContext, so later log events on the same thread carry them. A
 * separate resize helper records its own start and finish times the same way.
 */
package com.draralio.agent.services;

import com.draralio.agent.utils.DateUtil;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.bind.DatatypeConverter;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.stereotype.Service;

@Service
public class ImageCompressionService {
    private static final Logger log = LogManager.getLogger(ImageCompressionService.class);

    /**
     * Lombok's null check runs before the try, so a null argument throws without setting any
     * ThreadContext keys.
     */
    public String compressImage(@NonNull String imageBase64Encoded) {
        try {
            setCompressionInitiatedAt();
            byte[] decodedImg = decodeBase64Image(imageBase64Encoded);
            log.info("Image size before compression = " + decodedImg.length);

            // ImageIO.read returns null for a format it cannot read; removeAlphaChannel then
            // throws, and the catch returns the input.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(decodedImg));
            // The JPEG writer cannot store an alpha channel, so transparency is flattened first.
            image = removeAlphaChannel(image);
            // With no registered jpg writer, next() throws and the input is returned.
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");

            // get the first writer
            ImageWriter writer = writers.next();

            // create a ImageOutputStream
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            ImageOutputStream ios = ImageIO.createImageOutputStream(byteArrayOut);

            writer.setOutput(ios);

            ImageWriteParam param = writer.getDefaultWriteParam();

            // compress to a given quality
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality runs from 0 to 1, so 0.1 trades most detail for size.
            param.setCompressionQuality(0.1f);

            // appends a complete image stream containing a single image and
            //associated stream and image metadata and thumbnails to the output
            try {
                writer.write(null, new IIOImage(image, null, null), param);
            } finally {
                // close all streams, on a failed write too (the stream may hold a cache file)
                byteArrayOut.close();
                // Closing ios pushes its buffered bytes into byteArrayOut; closing a
                // ByteArrayOutputStream does not stop it taking them or being read afterwards.
                ios.close();

                writer.dispose();
            }
            byte[] compressedImg = byteArrayOut.toByteArray();
            log.info("Image size after compression = " + compressedImg.length);
            setIsImageCompressed("true");
            // The result keeps a header before the comma, the form that decodeBase64Image splits
            // on.
            return "data:image/jpg;base64, " + DatatypeConverter.printBase64Binary(compressedImg);
        } catch (Exception e) {
            log.error("Failed to compress image", e);
            setIsImageCompressed("false");
            // Returns the caller's string unchanged, so failure is visible only through the
            // "false" flag and the error log.
            return imageBase64Encoded;
        } finally {
            // The finish time is set on success and failure alike.
            setCompressionFinishedAt();
        }
    }

    private byte[] decodeBase64Image(String imageBase64Encoded) {
        // Takes the text between the first and second commas. "data:image/png;base64,AAAA" gives
        // "AAAA". Input with no comma throws here, and the caller returns it unchanged.
        String imageBase64EncodedImagePart = imageBase64Encoded.split(",")[1];
        return DatatypeConverter.parseBase64Binary(imageBase64EncodedImagePart);
    }

    /**
     * Images without alpha pass through as the same object. Others are drawn onto an opaque RGB
     * canvas, and transparent pixels show the fill colour.
     */
    private static BufferedImage removeAlphaChannel(BufferedImage img) {
        if (!img.getColorModel().hasAlpha()) {
            return img;
        }

        BufferedImage target = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        // paint the image onto the BufferedImage, filling in the background
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return target;
    }

    /**
     * Stretches to exactly the given size without keeping the aspect ratio: 1000x500 to 200x200
     * squashes the width. The output is RGB, so any alpha is dropped.
     */
    private BufferedImage resizeImage(BufferedImage img, int targetWidth, int targetHeight) {
        log.info("Image resize started");
        setImageResizeInitiatedAt();
        BufferedImage resizedImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics2D = resizedImage.createGraphics();
        graphics2D.drawImage(img, 0, 0, targetWidth, targetHeight, null);
        graphics2D.dispose();
        setImageResizeFinishedAt();
        log.info("Image resize done");

        return resizedImage;
    }

    private void setImageResizeInitiatedAt() {
        String date =  DateUtil.getCurrentLocalDateTimeStamp();
        // ThreadContext is per thread, and this method does not remove the value after returning.
        ThreadContext.put("X-MobileRecording-Image-resize-Initiated-At", date);
    }

    private void setImageResizeFinishedAt() {
        String date =  DateUtil.getCurrentLocalDateTimeStamp();
        ThreadContext.put("X-MobileRecording-Image-resize-Finished-At", date);
    }

    private void setCompressionInitiatedAt() {
        String date =  DateUtil.getCurrentLocalDateTimeStamp();
        ThreadContext.put("X-MobileRecording-Image-Compression-Initiated-At", date);
    }

    private void setCompressionFinishedAt() {
        String date =  DateUtil.getCurrentLocalDateTimeStamp();
        ThreadContext.put("X-MobileRecording-Image-Compression-Finished-At", date);
    }

    /**
     * Receives "true" or "false" from compressImage.
     */
    private void setIsImageCompressed(String isCompressed) {
        ThreadContext.put("X-MobileRecording-Image-Compressed", isCompressed);
    }
}
