/*
 * Builds a panel of toggle rows that edits a FolderFilter in place. Each row pairs a
 * CheckboxButtonControl with a label, and a tap on either one flips the matching filter flag and
 * repaints both. The constructor reads the filter's current flags to set the initial checked
 * state, backgrounds and label colors, and it records getData() so that dataChanged can later
 * report whether the value moved. onMeasure measures every child unconstrained, and
 * CalculateDimentions then derives a shared row height and two column widths. doLayout reuses
 * those values to stack the rows from top to bottom, with the rating rows in two columns and three
 * separator lines between the groups. The three Fresh-percentage rows act as a group: after a tap
 * on any of them, at most one remains checked.
 */
package com.galdemex.sherbet.ui.on_demand;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.galdemex.sherbet.data.folder.FolderFilter;
import com.galdemex.sherbet.ui.controls.BasicView;
import com.galdemex.sherbet.ui.controls.CheckboxButtonControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

/**
 * A BasicView whose children are all created in the constructor and placed by doLayout at computed
 * offsets. Adding or removing a row means changing the constructor, onMeasure, CalculateDimentions
 * (including the row count in the height) and doLayout together.
 */
public class OnDemandFiltersPanel extends BasicView 
{
	/**
	 * Spacing constants are raw units. CalculateDimentions and doLayout each pass them through
	 * Screen.ddpX in the same way, so both methods must convert them identically or the measured
	 * size and the placement will disagree.
	 */
	private static final int m_horizontalGutter = 20;
	private static final int m_verticleGutter = 10;
	private static final int m_lineSeparator = 10;
	private static final int m_spaceCheckTitle = 10;
	/**
	 * Separator thickness. After scaling it is clamped to at least 1, so the divider lines keep a
	 * height even when the scaled value is 0.
	 */
	private static final int m_separatorHeight = 2;
	/**
	 * Evaluated once when the class is initialised, from Screen.isTablet(), and used for every
	 * label the panel creates.
	 */
	private static final int m_FontSize = Screen.isTablet() ? 18 : 16;
	
	// description
	protected TextView m_infoTitle = null;
	
	// hdonly
	protected CheckboxButtonControl m_hdCheckboxButton = null;
	protected TextView m_hdTitle = null;
	
	// rated G
	protected CheckboxButtonControl m_ratedGCheckboxButton = null;
	protected TextView m_ratedGTitle = null;
	
	// rated R
	protected CheckboxButtonControl m_ratedRCheckboxButton = null;
	protected TextView m_ratedRTitle = null;
	
	// rated PG
	protected CheckboxButtonControl m_ratedPGCheckboxButton = null;
	protected TextView m_ratedPGTitle = null;
	
	// rated NC17
	protected CheckboxButtonControl m_ratedNC17CheckboxButton = null;
	protected TextView m_ratedNC17Title = null;
	
	// rated PG13
	protected CheckboxButtonControl m_ratedPG13CheckboxButton = null;
	protected TextView m_ratedPG13Title = null;
	
	// release
	protected CheckboxButtonControl m_releaseCheckboxButton = null;
	protected TextView m_releaseTitle = null;
	
	// rt rating 90
	protected CheckboxButtonControl m_rt90CheckboxButton = null;
	protected TextView m_rt90Title = null;
	
	// rt rating 80
	protected CheckboxButtonControl m_rt80CheckboxButton = null;
	protected TextView m_rt80Title = null;
	
	// rt rating 70
	protected CheckboxButtonControl m_rt70CheckboxButton = null;
	protected TextView m_rt70Title = null;
	
	// separators
	protected View m_separatorHDRated = null;
	/**
	 * Sits between the PG-13 row and the release row. m_separatorMoviesRt sits between the release
	 * row and the Fresh rows, and m_separatorHDRated sits between the HD row and the rating grid.
	 */
	protected View m_separatorUnratedMovies = null;
	protected View m_separatorMoviesRt = null;

	/**
	 * The row height and both column widths are written by CalculateDimentions during measure and
	 * read by doLayout. Layout therefore depends on a measure pass having run first; until then
	 * these values are zero.
	 */
	private int m_entryHeight = 0;
	private int m_leftWidth;
	private int m_rightWidth;
	/**
	 * Value of m_folderFilter.getData() captured in the constructor. It is the baseline for
	 * dataChanged, and nothing in this class updates it afterwards.
	 */
	private int stateView;

	/**
	 * Shared with the caller and mutated directly by the update methods. The panel keeps no
	 * separate record of the individual flags.
	 */
	protected FolderFilter m_folderFilter = null;

	/**
	 * The filter must be non-null, because getData and the is* getters are called on it
	 * immediately.
	 */
	public OnDemandFiltersPanel(Context context, FolderFilter filter)
	{
		super(context);
		
		m_folderFilter = filter;
		
		setBackgroundColor(0xFF00FF00);
		
		// Captured before any listener is attached, so it reflects the filter exactly as it was
		// passed in.
		stateView = m_folderFilter.getData();
		// AbsListView layout params let the panel sit in a list-type parent. It spans the parent's
		// width and takes its height from onMeasure.
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		GradientDrawable gradient = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, 
				new int[] {0xFF212121, 0xFF232323});

		setBackgroundDrawable(gradient);
		
		// description
		m_infoTitle = Utils.createLabel(this, "View your results by:", m_FontSize, 0xFF8C8C8C, Font.Style.Bold);

		// separators
		m_separatorHDRated = new View(getContext());
		m_separatorHDRated.setBackgroundColor(0xFF292929);
		// Separators are plain Views with only a background color. addView attaches them as
		// children so that onMeasure and doLayout can size and place them.
		addView(m_separatorHDRated);

		m_separatorUnratedMovies = new View(getContext());
		m_separatorUnratedMovies.setBackgroundColor(0xFF292929);
		addView(m_separatorUnratedMovies);

		// hd
		m_hdCheckboxButton = new CheckboxButtonControl(this, CheckboxButtonControl.DisplayMode.On);
		// The initial checked state and background come from the filter. updateItem uses the same
		// getGradientBackground call and the same label colors, so a row looks identical whether
		// it was set here or after a tap.
		m_hdCheckboxButton.setChecked(m_folderFilter.isHdOnly());
		m_hdCheckboxButton.setBackgroundDrawable(getGradientBackground(m_folderFilter.isHdOnly()));
		
		// The checkbox and its label both get a listener that calls the same update method, so
		// tapping either one toggles the flag exactly once.
		m_hdCheckboxButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateHD();
			}
		});
		
		// The label color follows the flag: one color when the flag is set and a dimmer one when
		// it is clear, matching updateItem.
		m_hdTitle = Utils.createLabel(this, "HD only", m_FontSize, m_folderFilter.isHdOnly() ? 0xFFFFFFFF : 0xFF737373, Font.Style.Bold);
		m_hdTitle.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateHD();
			}
		});
		
		// rated G
		m_ratedGCheckboxButton = new CheckboxButtonControl(this, CheckboxButtonControl.DisplayMode.On);
		m_ratedGCheckboxButton.setChecked(m_folderFilter.isRatedG());
		m_ratedGCheckboxButton.setBackgroundDrawable(getGradientBackground(m_folderFilter.isRatedG()));
		
		m_ratedGCheckboxButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRatedG();
			}
		});
		
		m_ratedGTitle = Utils.createLabel(this, "Rated G", m_FontSize, m_folderFilter.isRatedG() ? 0xFFFFFFFF : 0xFF737373, Font.Style.Bold);
		m_ratedGTitle.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRatedG();
			}
		});
		
		// rated R
		m_ratedRCheckboxButton = new CheckboxButtonControl(this, CheckboxButtonControl.DisplayMode.On);
		m_ratedRCheckboxButton.setChecked(m_folderFilter.isRatedR());
		m_ratedRCheckboxButton.setBackgroundDrawable(getGradientBackground(m_folderFilter.isRatedR()));
		
		m_ratedRCheckboxButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRatedR();
			}
		});
		
		m_ratedRTitle = Utils.createLabel(this, "Rated R", m_FontSize, m_folderFilter.isRatedR() ? 0xFFFFFFFF : 0xFF737373, Font.Style.Bold);
		m_ratedRTitle.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRatedR();
			}
		});
		
		// rated PG
		m_ratedPGCheckboxButton = new CheckboxButtonControl(this, CheckboxButtonControl.DisplayMode.On);
		m_ratedPGCheckboxButton.setChecked(m_folderFilter.isRatedPG());
		m_ratedPGCheckboxButton.setBackgroundDrawable(getGradientBackground(m_folderFilter.isRatedPG()));
		
		m_ratedPGCheckboxButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRatedPG();
			}
		});
		
		m_ratedPGTitle = Utils.createLabel(this, "Rated PG", m_FontSize, m_folderFilter.isRatedPG() ? 0xFFFFFFFF : 0xFF737373, Font.Style.Bold);
		m_ratedPGTitle.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRatedPG();
			}
		});
		
		// rated NC17
		m_ratedNC17CheckboxButton = new CheckboxButtonControl(this, CheckboxButtonControl.DisplayMode.On);
		m_ratedNC17CheckboxButton.setChecked(m_folderFilter.isRatedNC17());
		m_ratedNC17CheckboxButton.setBackgroundDrawable(getGradientBackground(m_folderFilter.isRatedNC17()));
		
		m_ratedNC17CheckboxButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRatedNC17();
			}
		});
		
		m_ratedNC17Title = Utils.createLabel(this, "Rated NC-17", m_FontSize, m_folderFilter.isRatedNC17() ? 0xFFFFFFFF : 0xFF737373, Font.Style.Bold);
		m_ratedNC17Title.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRatedNC17();
			}
		});
		
		// rated PG13
		m_ratedPG13CheckboxButton = new CheckboxButtonControl(this, CheckboxButtonControl.DisplayMode.On);
		m_ratedPG13CheckboxButton.setChecked(m_folderFilter.isRatedPG13());
		m_ratedPG13CheckboxButton.setBackgroundDrawable(getGradientBackground(m_folderFilter.isRatedPG13()));
		
		m_ratedPG13CheckboxButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRatedPG13();
			}
		});
		
		m_ratedPG13Title = Utils.createLabel(this, "Rated PG-13", m_FontSize, m_folderFilter.isRatedPG13() ? 0xFFFFFFFF : 0xFF737373, Font.Style.Bold);
		m_ratedPG13Title.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRatedPG13();
			}
		});

		// release date
		m_releaseCheckboxButton = new CheckboxButtonControl(this, CheckboxButtonControl.DisplayMode.On);
		// The release row reads and writes isMoviesAfter2000 and setMoviesAfter2000. It takes a
		// full row of its own below the second separator.
		m_releaseCheckboxButton.setChecked(m_folderFilter.isMoviesAfter2000());
		m_releaseCheckboxButton.setBackgroundDrawable(getGradientBackground(m_folderFilter.isMoviesAfter2000()));
		
		m_releaseCheckboxButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRelease();
			}
		});
		
		m_releaseTitle = Utils.createLabel(this, "Movies released after 2000", m_FontSize, m_folderFilter.isMoviesAfter2000() ? 0xFFFFFFFF : 0xFF737373, Font.Style.Bold);
		m_releaseTitle.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRelease();
			}
		});

		// third separator
		m_separatorMoviesRt = new View(getContext());
		m_separatorMoviesRt.setBackgroundColor(0xFF292929);
		// Added between the release row and the Fresh rows; its position on screen comes from
		// doLayout, not from the order in which it was added.
		addView(m_separatorMoviesRt);
		
		// rt90
		m_rt90CheckboxButton = new CheckboxButtonControl(this, CheckboxButtonControl.DisplayMode.On);
		// The three Fresh rows are wired like the others. Their update methods, however, clear the
		// sibling rows before toggling (see updateRt90).
		m_rt90CheckboxButton.setChecked(m_folderFilter.isRt90());
		m_rt90CheckboxButton.setBackgroundDrawable(getGradientBackground(m_folderFilter.isRt90()));
		m_rt90CheckboxButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRt90();
			}
		});
		
		m_rt90Title = Utils.createLabel(this, "90% Fresh and higher", m_FontSize, m_folderFilter.isRt90() ? 0xFFFFFFFF : 0xFF737373, Font.Style.Bold);
		m_rt90Title.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRt90();
			}
		});
		
		// rt80
		m_rt80CheckboxButton = new CheckboxButtonControl(this, CheckboxButtonControl.DisplayMode.On);
		m_rt80CheckboxButton.setChecked(m_folderFilter.isRt80());
		m_rt80CheckboxButton.setBackgroundDrawable(getGradientBackground(m_folderFilter.isRt80()));
		m_rt80CheckboxButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRt80();
			}
		});
		
		m_rt80Title = Utils.createLabel(this, "80% Fresh and higher", m_FontSize, m_folderFilter.isRt80() ? 0xFFFFFFFF : 0xFF737373, Font.Style.Bold);
		m_rt80Title.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRt80();
			}
		});
		
		// rt70
		m_rt70CheckboxButton = new CheckboxButtonControl(this, CheckboxButtonControl.DisplayMode.On);
		m_rt70CheckboxButton.setChecked(m_folderFilter.isRt70());
		m_rt70CheckboxButton.setBackgroundDrawable(getGradientBackground(m_folderFilter.isRt70()));
		m_rt70CheckboxButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRt70();
			}
		});
		
		m_rt70Title = Utils.createLabel(this, "70% Fresh and higher", m_FontSize, m_folderFilter.isRt70() ? 0xFFFFFFFF : 0xFF737373, Font.Style.Bold);
		m_rt70Title.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateRt70();
			}
		});
	}

	/**
	 * The parent's specs are not consulted. Each child is measured with UNSPECIFIED so that it
	 * reports its natural size, and CalculateDimentions then sets the panel's own size from those
	 * sizes.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		m_infoTitle.measure(MeasureSpec.UNSPECIFIED, 
				MeasureSpec.UNSPECIFIED);

		m_hdCheckboxButton.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		m_hdTitle.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		
		m_ratedGCheckboxButton.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		m_ratedGTitle.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		
		m_ratedRCheckboxButton.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		m_ratedRTitle.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		
		m_ratedPGCheckboxButton.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		m_ratedPGTitle.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		
		m_ratedNC17CheckboxButton.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		m_ratedNC17Title.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		
		m_ratedPG13CheckboxButton.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		m_ratedPG13Title.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		
		m_releaseCheckboxButton.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		m_releaseTitle.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		
		m_rt90CheckboxButton.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		m_rt90Title.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		
		m_rt80CheckboxButton.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		m_rt80Title.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		
		m_rt70CheckboxButton.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		m_rt70Title.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);

		// doLayout gives the separators their extent directly, from the gutters and
		// separatorHeight, rather than from their measured size.
		m_separatorHDRated.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		m_separatorUnratedMovies.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		m_separatorMoviesRt.measure(MeasureSpec.UNSPECIFIED,
				MeasureSpec.UNSPECIFIED);
		
		// Must run after every child above has been measured, because it reads their getMeasured*
		// values.
		CalculateDimentions();
	}
	
	/**
	 * Derives m_entryHeight, m_leftWidth and m_rightWidth, then calls setMeasuredDimension with
	 * the panel's total width and height.
	 */
	private void CalculateDimentions()
	{
		int horizontalGutter = Screen.ddpX(m_horizontalGutter);
		int verticleGutter = Screen.ddpX(m_verticleGutter);
		int lineSeparator = Screen.ddpX(m_lineSeparator);
		int spaceCheckTitle = Screen.ddpX(m_spaceCheckTitle);
		int separatorHeight = Screen.ddpX(m_separatorHeight);
		// Ensures a scaled value of 0 still produces a separator 1 pixel high.
		separatorHeight = Math.max(1, separatorHeight);

		// Row height starts from the larger side of the HD checkbox, because every checkbox is
		// placed as an m_entryHeight square. It then grows to the tallest label. For example, a
		// 40x36 checkbox and labels no taller than 30 give 40.
		m_entryHeight = Math.max(m_hdCheckboxButton.getMeasuredWidth(), m_hdCheckboxButton.getMeasuredHeight());
		m_entryHeight = Math.max(m_entryHeight, m_hdTitle.getMeasuredHeight());
		
		m_entryHeight = Math.max(m_entryHeight, m_ratedGTitle.getMeasuredHeight());
		m_entryHeight = Math.max(m_entryHeight, m_ratedRTitle.getMeasuredHeight());
		m_entryHeight = Math.max(m_entryHeight, m_ratedPGTitle.getMeasuredHeight());
		m_entryHeight = Math.max(m_entryHeight, m_ratedNC17Title.getMeasuredHeight());
		m_entryHeight = Math.max(m_entryHeight, m_ratedPG13Title.getMeasuredHeight());
		
		m_entryHeight = Math.max(m_entryHeight, m_releaseTitle.getMeasuredHeight());
		
		m_entryHeight = Math.max(m_entryHeight, m_rt90Title.getMeasuredHeight());
		m_entryHeight = Math.max(m_entryHeight, m_rt80Title.getMeasuredHeight());
		m_entryHeight = Math.max(m_entryHeight, m_rt70Title.getMeasuredHeight());
		
		// The left column holds G, PG and PG-13. Its width is the widest of those labels plus the
		// checkbox square and the gap before the title. For example, labels of 60, 70 and 110 with
		// entryHeight 40 and spaceCheckTitle 10 give 110 + 40 + 10 = 160.
		m_leftWidth = Math.max(m_ratedGTitle.getMeasuredWidth(), m_ratedPGTitle.getMeasuredWidth());
		m_leftWidth = Math.max(m_leftWidth, m_ratedPG13Title.getMeasuredWidth());
		m_leftWidth += (m_entryHeight + spaceCheckTitle);
		
		// The right column holds R and NC-17 and is sized the same way. For example, labels of 70
		// and 120 give 120 + 40 + 10 = 170.
		m_rightWidth = Math.max(m_ratedRTitle.getMeasuredWidth(), m_ratedNC17Title.getMeasuredWidth());
		m_rightWidth += (m_entryHeight + spaceCheckTitle);
		
		// Both columns plus one gutter between them, which matches where doLayout starts the right
		// column. With the values above and a gutter of 20: 160 + 170 + 20 = 350.
		int measuredWidth = m_leftWidth + m_rightWidth + horizontalGutter;
		
		// The description and the single-column rows can be wider than the grid, so the content
		// width becomes the largest of all of these widths.
		measuredWidth = Math.max(measuredWidth, m_infoTitle.getMeasuredWidth());
		
		measuredWidth = Math.max(measuredWidth, m_hdTitle.getMeasuredWidth());
		
		measuredWidth = Math.max(measuredWidth, m_releaseTitle.getMeasuredWidth());
		
		measuredWidth = Math.max(measuredWidth, m_rt90Title.getMeasuredWidth());
		measuredWidth = Math.max(measuredWidth, m_rt80Title.getMeasuredWidth());
		measuredWidth = Math.max(measuredWidth, m_rt70Title.getMeasuredWidth());
		
		// Adds the left and right outer gutters. For the height passed below, take entryHeight 40,
		// lineSeparator 10, separatorHeight 2, a description 24 high and verticleGutter 10. That
		// gives 50*8 + 12*3 + 24 + 20 = 480, which equals the last row's bottom in doLayout (470)
		// plus the bottom gutter.
		measuredWidth += horizontalGutter * 2;
		
		// 8 entry rows and 3 separator rows below the description
		setMeasuredDimension(measuredWidth, (m_entryHeight + lineSeparator) * 8 + (separatorHeight + lineSeparator) * 3 + m_infoTitle.getMeasuredHeight() + verticleGutter * 2);
	}

	/**
	 * Places the children using values from the last measure pass. Only width is read; height is
	 * not used. Each block advances commonTop past the previous item plus lineSeparator, so the
	 * order of the blocks below is the order on screen.
	 */
	@Override
	protected void doLayout(int width, int height)
	{
		int horizontalGutter = Screen.ddpX(m_horizontalGutter);
		int verticleGutter = Screen.ddpX(m_verticleGutter);
		int lineSeparator = Screen.ddpX(m_lineSeparator);
		int spaceCheckTitle = Screen.ddpX(m_spaceCheckTitle);
		int separatorHeight = Screen.ddpX(m_separatorHeight);
		separatorHeight = Math.max(1, separatorHeight);

		// Bottom of the description. The first row starts one lineSeparator below it.
		int commonTop = verticleGutter + m_infoTitle.getMeasuredHeight();
		
		int left = horizontalGutter;
		// Left-column titles start after the checkbox square and the gap between check and title.
		int lefttitle = left + m_entryHeight + spaceCheckTitle;
		
		// The right column starts after the whole left-column width plus a gutter, the same sum
		// used for measuredWidth.
		int right = left + m_leftWidth + horizontalGutter;
		int righttitle = right + m_entryHeight + spaceCheckTitle;
		
		// bottom holds an x coordinate: the right edge of the full-width separators, one gutter in
		// from the panel's width.
		int bottom = width - horizontalGutter;
		
		// The description runs from the top gutter down to commonTop, at its measured width.
		m_infoTitle.layout(left, verticleGutter, left + m_infoTitle.getMeasuredWidth(), commonTop);
 
		// hd
		commonTop = commonTop + lineSeparator;
		// HD row. The checkbox is an m_entryHeight square, and the title is given the full row
		// height.
		int commonBottom = commonTop + m_entryHeight;
		m_hdCheckboxButton.layout(left, commonTop, left + m_entryHeight, commonBottom);
		m_hdTitle.layout(lefttitle, commonTop, lefttitle + m_hdTitle.getMeasuredWidth(), commonBottom);
		
		// first separator
		commonTop = commonBottom + lineSeparator;
		commonBottom = commonTop + separatorHeight;
		// Separators span from the left gutter to bottom, with a height of separatorHeight.
		m_separatorHDRated.layout(left, commonTop, bottom, commonBottom);
		
		// rated g
		commonTop = commonBottom + lineSeparator;
		commonBottom = commonTop + m_entryHeight;
		// G and R share one row. They use the same commonTop and commonBottom, with G in the left
		// column and R in the right, and commonTop is not advanced between them.
		m_ratedGCheckboxButton.layout(left, commonTop, left + m_entryHeight, commonBottom);
		m_ratedGTitle.layout(lefttitle, commonTop, lefttitle + m_ratedGTitle.getMeasuredWidth(), commonBottom);
		
		// rated r
		m_ratedRCheckboxButton.layout(right, commonTop, right + m_entryHeight, commonBottom);
		m_ratedRTitle.layout(righttitle, commonTop, righttitle + m_ratedRTitle.getMeasuredWidth(), commonBottom);
		
		// rated pg
		commonTop = commonBottom + lineSeparator;
		commonBottom = commonTop + m_entryHeight;
		// PG and NC-17 share the next row, in the same way as G and R.
		m_ratedPGCheckboxButton.layout(left, commonTop, left + m_entryHeight, commonBottom);
		m_ratedPGTitle.layout(lefttitle, commonTop, lefttitle + m_ratedPGTitle.getMeasuredWidth(), commonBottom);
		
		// rated NC17
		m_ratedNC17CheckboxButton.layout(right, commonTop, right + m_entryHeight, commonBottom);
		m_ratedNC17Title.layout(righttitle, commonTop, righttitle + m_ratedNC17Title.getMeasuredWidth(), commonBottom);
		
		// rated PG13
		commonTop = commonBottom + lineSeparator;
		commonBottom = commonTop + m_entryHeight;
		// PG-13 has no right-hand partner, so the right column is empty on this row.
		m_ratedPG13CheckboxButton.layout(left, commonTop, left + m_entryHeight, commonBottom);
		m_ratedPG13Title.layout(lefttitle, commonTop, lefttitle + m_ratedPG13Title.getMeasuredWidth(), commonBottom);
		
		// second separator
		commonTop = commonBottom + lineSeparator;
		commonBottom = commonTop + separatorHeight;
		m_separatorUnratedMovies.layout(left, commonTop, bottom, commonBottom);
		
		// release
		commonTop = commonBottom + lineSeparator;
		commonBottom = commonTop + m_entryHeight;
		// The release row spans a single column starting at the left gutter.
		m_releaseCheckboxButton.layout(left, commonTop, left + m_entryHeight, commonBottom);
		m_releaseTitle.layout(lefttitle, commonTop, lefttitle + m_releaseTitle.getMeasuredWidth(), commonBottom);
		
		// third separator
		commonTop = commonBottom + lineSeparator;
		commonBottom = commonTop + separatorHeight;
		m_separatorMoviesRt.layout(left, commonTop, bottom, commonBottom);
		
		// rottentomato rating 90%
		commonTop = commonBottom + lineSeparator;
		commonBottom = commonTop + m_entryHeight;
		// Each Fresh row takes its own line in the left column, with no separator between them.
		m_rt90CheckboxButton.layout(left, commonTop, left + m_entryHeight, commonBottom);
		m_rt90Title.layout(lefttitle, commonTop, lefttitle + m_rt90Title.getMeasuredWidth(), commonBottom);
		
		// rottentomato rating 80%
		commonTop = commonBottom + lineSeparator;
		commonBottom = commonTop + m_entryHeight;
		m_rt80CheckboxButton.layout(left, commonTop, left + m_entryHeight, commonBottom);
		m_rt80Title.layout(lefttitle, commonTop, lefttitle + m_rt80Title.getMeasuredWidth(), commonBottom);
		
		// rottentomato rating 70%
		commonTop = commonBottom + lineSeparator;
		commonBottom = commonTop + m_entryHeight;
		m_rt70CheckboxButton.layout(left, commonTop, left + m_entryHeight, commonBottom);
		// This last row's commonBottom plus verticleGutter matches the height set in
		// CalculateDimentions.
		m_rt70Title.layout(lefttitle, commonTop, lefttitle + m_rt70Title.getMeasuredWidth(), commonBottom);
	}

	/**
	 * Compares the filter's current getData() with the value captured in the constructor. It
	 * reports only whether that int differs, not which flag changed.
	 */
	public boolean dataChanged()
	{
		return stateView != m_folderFilter.getData();
	}
	
	/**
	 * Flips the flag in the filter first, then reads it back, so the checkbox and label show what
	 * the filter actually holds.
	 */
	private void updateHD()
	{
		m_folderFilter.setHdOnly(!m_folderFilter.isHdOnly());
		updateItem(m_hdCheckboxButton, m_hdTitle, m_folderFilter.isHdOnly());
	}
	
	private void updateRatedG()
	{
		m_folderFilter.setRatedG(!m_folderFilter.isRatedG());
		updateItem(m_ratedGCheckboxButton, m_ratedGTitle, m_folderFilter.isRatedG());
	}
	
	private void updateRatedR()
	{
		m_folderFilter.setRatedR(!m_folderFilter.isRatedR());
		updateItem(m_ratedRCheckboxButton, m_ratedRTitle, m_folderFilter.isRatedR());
	}
	
	private void updateRatedPG()
	{
		m_folderFilter.setRatedPG(!m_folderFilter.isRatedPG());
		updateItem(m_ratedPGCheckboxButton, m_ratedPGTitle, m_folderFilter.isRatedPG());
	}
	
	private void updateRatedNC17()
	{
		m_folderFilter.setRatedNC17(!m_folderFilter.isRatedNC17());
		updateItem(m_ratedNC17CheckboxButton, m_ratedNC17Title, m_folderFilter.isRatedNC17());
	}
	
	private void updateRatedPG13()
	{
		m_folderFilter.setRatedPG13(!m_folderFilter.isRatedPG13());
		updateItem(m_ratedPG13CheckboxButton, m_ratedPG13Title, m_folderFilter.isRatedPG13());
	}

	private void updateRelease()
	{
		m_folderFilter.setMoviesAfter2000(!m_folderFilter.isMoviesAfter2000());
		updateItem(m_releaseCheckboxButton, m_releaseTitle, m_folderFilter.isMoviesAfter2000());
	}
	
	/**
	 * The three Fresh rows are exclusive. The other two flags and rows are cleared first, then
	 * this one flips. For example, with 80 checked, tapping 90 clears 80 and 70 and sets 90;
	 * tapping 90 again clears it and leaves none checked.
	 */
	private void updateRt90()
	{
		// others
		m_folderFilter.setRt80(false);
		updateItem(m_rt80CheckboxButton, m_rt80Title, false);
		
		m_folderFilter.setRt70(false);
		updateItem(m_rt70CheckboxButton, m_rt70Title, false);
		
		// Flipped last, so after this call no Fresh row other than this one is checked.
		m_folderFilter.setRt90(!m_folderFilter.isRt90());
		updateItem(m_rt90CheckboxButton, m_rt90Title, m_folderFilter.isRt90());
	}
	
	/**
	 * Same pattern as updateRt90, with 80 as the tapped row.
	 */
	private void updateRt80()
	{
		// others
		m_folderFilter.setRt90(false);
		updateItem(m_rt90CheckboxButton, m_rt90Title, false);
		
		m_folderFilter.setRt70(false);
		updateItem(m_rt70CheckboxButton, m_rt70Title, false);
		
		m_folderFilter.setRt80(!m_folderFilter.isRt80());
		updateItem(m_rt80CheckboxButton, m_rt80Title, m_folderFilter.isRt80());
	}

	/**
	 * Same pattern as updateRt90, with 70 as the tapped row.
	 */
	private void updateRt70()
	{
		// others
		m_folderFilter.setRt90(false);
		updateItem(m_rt90CheckboxButton, m_rt90Title, false);
		
		m_folderFilter.setRt80(false);
		updateItem(m_rt80CheckboxButton, m_rt80Title, false);
		
		m_folderFilter.setRt70(!m_folderFilter.isRt70());
		updateItem(m_rt70CheckboxButton, m_rt70Title, m_folderFilter.isRt70());
	}

	/**
	 * Applies one flag value to a row: the checked state, the matching background from
	 * getGradientBackground, and the label color, using the same two colors as the constructor.
	 */
	private void updateItem(CheckboxButtonControl chBox, TextView txtLabel, boolean value)
	{
		chBox.setChecked(value);
		chBox.setBackgroundDrawable(getGradientBackground(value));
		txtLabel.setTextColor(value ? 0xFFFFFFFF : 0xFF737373);
	}

	/**
	 * Builds a new GradientDrawable on every call, so no drawable instance is shared between
	 * checkboxes. Checked rows get a left-to-right gradient and unchecked rows a bottom-to-top
	 * one.
	 */
	private Drawable getGradientBackground(boolean value)
	{
		Drawable draw = null;
		if(value) {
			GradientDrawable gradientPressed = new GradientDrawable(
					GradientDrawable.Orientation.LEFT_RIGHT, 
					new int[] {0xFFD62E5E, 0xFFB73873});
	
			draw = gradientPressed;
		} else {
			GradientDrawable gradient = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, 
					new int[] {0xFF383838, 0xFF4F4F4F});

			draw = gradient;
		}
		
		return draw;
	}
}
