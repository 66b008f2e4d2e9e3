/*
 * Swing panel of day, month and year combo boxes backed by a Calendar that each selection
 * rewrites. Every combo change runs actionPerformed. That method rebuilds the date from the three
 * selected indices, caps the day at the month's length and then trims or extends the day list to
 * match. After setDate, the caller's Calendar is the object that gets updated and that getCalendar
 * returns.
 */
package com.evvalio.generickms;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DateSelectionPanel extends JPanel implements ActionListener {
    
    /**
     * Year combo index i stands for year MIN_YEAR + i, so index 0 is MIN_YEAR and index 100 is
     * MAX_YEAR.
     */
    private static final int MIN_YEAR = 2000;
    private static final int MAX_YEAR = 2100;
	private JLabel dayLabel;
    private JComboBox dayComboBox;
    private JComboBox monthComboBox;
    private JComboBox yearComboBox;
    private Calendar cal;
    
    public DateSelectionPanel() {
        super();
        init();
        dayComboBox.addActionListener(this);
        monthComboBox.addActionListener(this);
        yearComboBox.addActionListener(this);
    }
    
    private void init() {
        this.dayComboBox = new JComboBox<String>();
        // The day list starts with 31 entries; actionPerformed later shrinks or grows it to the
        // selected month's length.
        this.dayComboBox.setMaximumRowCount(4);
        String item;
        for(int i=1;i<32;i++){
            item = Integer.toString(i);
            this.dayComboBox.addItem(item);
        }        
        this.dayLabel = new JLabel("/");
        this.monthComboBox = new JComboBox<String>();
        this.monthComboBox.setMaximumRowCount(4);
        // Month names come from the default locale's date symbols. Only the first twelve are used,
        // so each combo index equals the Calendar month number.
        DateFormatSymbols dfs = new SimpleDateFormat().getDateFormatSymbols();
        String[] months = dfs.getMonths();
        for(int i=0;i<12;i++){
            this.monthComboBox.addItem(months[i]);
        }
        this.yearComboBox = new JComboBox<String>();
        this.yearComboBox.setMaximumRowCount(4);
        for(int i=MIN_YEAR;i<=MAX_YEAR;i++){
            item = Integer.toString(i);
            this.yearComboBox.addItem(item);
        }
        this.setLayout(new FlowLayout(FlowLayout.LEFT));
        this.add(this.dayComboBox);
        this.add(this.dayLabel);
        this.add(this.monthComboBox);
        this.add(new JLabel("/"));
        this.add(this.yearComboBox);
        // Matches the combos' initial selections: day 1, the first month and MIN_YEAR.
        cal = new GregorianCalendar(MIN_YEAR, Calendar.JANUARY, 1);
        
    }
    
	/**
	 * Returns the live calendar, not a copy, so the caller and later selections change the same
	 * object.
	 */
	public Calendar getCalendar(){
	    return this.cal;
	}

	public Date getDate(){
	    return this.cal.getTime();
	}
	
	public void showDay(boolean show){
	    this.dayComboBox.setVisible(show);
	    this.dayLabel.setVisible(show);
	}

	/**
	 * Keeps the caller's calendar itself, so later selections modify that object. Years before
	 * MIN_YEAR are raised to MIN_YEAR and years after MAX_YEAR lowered to MAX_YEAR. Each
	 * setSelectedIndex fires actionPerformed, which rewrites cal from the combos, so the year and
	 * month are selected before the day, whose list then has the new month's length.
	 */
	public void setDate(Calendar panelDate){
	    this.cal = panelDate;
	    int year = cal.get(GregorianCalendar.YEAR);
	    int month = cal.get(GregorianCalendar.MONTH);
	    int day = cal.get(GregorianCalendar.DAY_OF_MONTH);
	    if (year < MIN_YEAR) {
	        year = MIN_YEAR;
	        cal.set(GregorianCalendar.YEAR, year);
	    } else if (year > MAX_YEAR) {
	        year = MAX_YEAR;
	        cal.set(GregorianCalendar.YEAR, year);
	    }
	    yearComboBox.setSelectedIndex(year-MIN_YEAR);
	    monthComboBox.setSelectedIndex(month);
	    // 29 February of a later leap year has only 28 days in MAX_YEAR
	    dayComboBox.setSelectedIndex(Math.min(day, dayComboBox.getItemCount())-1);
	}

	public void actionPerformed(ActionEvent ae) {
	    int date = dayComboBox.getSelectedIndex()+1;
	    int month = monthComboBox.getSelectedIndex();
	    int year = yearComboBox.getSelectedIndex()+MIN_YEAR;
	    // The day is set to 1 first so that getActualMaximum reports the target month's length; an
	    // old day such as 31 would otherwise roll the date into the next month.
	    this.cal.set(year,month,1);
	    int maxDays = this.cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
	    // For example, day 31 with February of a non-leap year gives maxDays 28, so the day
	    // becomes 28 and its combo moves to index 27. That selection re-enters actionPerformed
	    // before this call finishes.
	    if(date > maxDays) {
	        date = maxDays;
	        dayComboBox.setSelectedIndex(date-1);
	    }
	    cal.set(GregorianCalendar.DAY_OF_MONTH,date);
	    // Keep the day list in line with the length of the selected month
	    int currentDayCount = dayComboBox.getItemCount();
	    if (maxDays != currentDayCount) {
	        if (maxDays < currentDayCount) {
	            // Removal runs from the end so each index stays valid; going from 31 days to 30
	            // removes only index 30.
	            for (int i=currentDayCount-1;i>=maxDays;i--) {
	                dayComboBox.removeItemAt(i);
	            }
	        }
	        else {
	            // New entries continue the numbering, so going from 28 to 31 appends "29", "30"
	            // and "31".
	            for (int i=currentDayCount+1;i<=maxDays;i++) {
	                dayComboBox.addItem(Integer.toString(i));
	            }
	        }
	    }
	}

	@Override
	public String toString(){
	    // The selected texts are joined with no separator.
	    return dayComboBox.getSelectedItem().toString() +
	    monthComboBox.getSelectedItem().toString() +
	    yearComboBox.getSelectedItem().toString();
	}
}
