package BaseUtils.Grafics;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * An image loaded from the class path or given as an icon, which can be scaled.
 */
public class GenericImage
{
	private ImageIcon image;

	public GenericImage(String resourcePath)
	{
		// The path is resolved from the class path root, without a leading slash.
		image = new ImageIcon(GenericImage.class.getClassLoader().getResource(resourcePath));
	}

	public GenericImage(ImageIcon image)
	{
		this.image = image;
	}

	public ImageIcon getImage()
	{
		return image;
	}

	public void Resize(double width, double height)
	{
		// Sizes are truncated to whole pixels, so 120.9 gives 120; each call rescales the image
		// already scaled.
		image = new ImageIcon(image.getImage().getScaledInstance((int) width, (int) height, Image.SCALE_SMOOTH));
	}
}
