package fr.solrivo.deepzoom;

import android.os.Handler;
import android.os.SystemClock;

/**
 * ValuesVariation: Manage a fixed number of calculations using underlying Handler and Runnable.
 */
public class ValuesVariation {	
		
	/*
	 * Conversion with easy access to implementations
	 */
	public static interface ValueConversion {
		public float convert(float value);
	}
	public static class LinearConversion implements ValueConversion {
		public float convert(float value) {
			return value;
		}
	}
	public static class FadeInConversion implements ValueConversion {
		public float convert(float value) {
			// Maps 0 to 0 and 1 to 1; for example, 0.5 gives 0.25.
			return value*value;
		}
	}
	public static class FadeOutConversion implements ValueConversion {
		public float convert(float value) {
			// For example, 0.5 gives 0.75.
			return 1f-((1f-value)*(1f-value));
		}
	}

	/*
	 * Watcher with easy access to handled item
	 */
	
	public static interface Watcher {
		public void onStart();
		public void onRepeat(float[] currentValues);
		public void onEnd();
	}
	
	/*
	 * members
	 */
	private static final long DEFAULT_DELAY=10;
	private static final long DEFAULT_DURATION=250;
	
	private long mDelay;
	private int mStepsCount;
	private int mValuesCount;
	private float[] mMinValues;
	private float[] mMaxValues;
	private float[] mValues;
	
	private int mStep;
	private boolean mSkipFirstStep=false;
	private boolean mSkipLateSteps=false;
	private boolean mAdjustStepToTime=true;
	private Handler mHandler;
	private long mStartTime;
	private Runnable mTask;
	private ValueConversion mValueConversion;
	private Watcher mWatcher;
	
	/*
	 * constructors
	 */
	public ValuesVariation(Watcher watcher) {
		mWatcher=watcher;
		mValueConversion=new LinearConversion();
		// The no-argument Handler binds to the constructing thread's Looper, so later steps run on
		// that thread.
		mHandler=new Handler();
		mTask=new Runnable() { public void run() {
			for(;;) { // late steps are processed immediately to catch up with the elapsed time
				// get delay and run time info
				long currentTime=SystemClock.uptimeMillis();
				long runTime=currentTime-mStartTime;
				// Steps run from 0 to mStepsCount inclusive. Step k+1 is due (k+1)*mDelay after
				// start. For example, with delay 10, step 2 and runTime 35, step 3 was due at 30,
				// so it is processed at once without posting.
				long nextStepTime=(mStep+1)*mDelay;
				// evaluate if step is late
				boolean lateStep=nextStepTime-runTime<0;
				// do the job (pass current step value)
				processStep(mStep,runTime,lateStep);
				// exit after last step
				if (mStep==mStepsCount) { mWatcher.onEnd(); return; }
				else if (lateStep) {
					mStep++; continue;
				} else {
					// delay next step task
					currentTime=SystemClock.uptimeMillis();
					runTime=currentTime-mStartTime;
					nextStepTime=(mStep+1)*mDelay;
					long delay=Math.max(nextStepTime-runTime,0);
					mStep++;
					mHandler.removeCallbacks(mTask);
					mHandler.postDelayed(mTask,delay);
					break;
				}
			}
		}};
		// The delay must be set before the duration, because the step count divides by the current
		// delay.
		setDelay(DEFAULT_DELAY);
		setDuration(DEFAULT_DURATION);
		setAdjustStepToTime(true);
	}
	public ValuesVariation(long delay,long duration,Watcher watcher) {
		this(watcher);
		setDelay(delay);
		setDuration(duration);
	} 
	public ValuesVariation(float[] minValues,float[] maxValues,long delay,long duration,Watcher watcher) {
		this(delay,duration,watcher);
		setValues(minValues,maxValues);
	} 
	public ValuesVariation(float[] minValues,float[] maxValues,Watcher watcher) {
		this(watcher);
		setValues(minValues,maxValues);
	} 

	/**
	 * set global linear or personalised conversion function
	 * @param valueConversion
	 */
	public void setValueConversion(ValueConversion valueConversion) {
		mValueConversion=valueConversion;
	}
	
	public void setValues(float[] minValues,float[] maxValues) {
		mMinValues=minValues;
		mMaxValues=maxValues;
		mValuesCount=minValues.length;
		// The same mValues array is passed to every onRepeat call. maxValues must be at least as
		// long as minValues.
		mValues=new float[mValuesCount];
	}

	/**
	 * skip calculation of the first step
	 * @param skip
	 */
	public void setSkipFirstStep(boolean skip) {
		mSkipFirstStep=skip;
	}
	
	/**
	 * skip calculation of late steps (except the last ones)
	 * @param skip
	 */
	public void setSkipLateSteps(boolean skip) {
		mSkipLateSteps=skip;
	}
	
	public void setDelay(long delay) {
		mDelay=delay;
	}
	
	public void setDuration(long duration) {
		// For example, 250/10 gives 25 steps. 255 also gives 25, and getDuration then returns 250.
		// A zero delay throws ArithmeticException.
		mStepsCount=(int)(duration/mDelay);
	}
	
	/**
	 * Compute step value from elapsed time
	 * else always send consecutive step
	 * @param value
	 */
	public void setAdjustStepToTime(boolean value) {
		mAdjustStepToTime=value;
	}
	
	public long getDelay() {
		return mDelay;
	}
	
	public long getDuration() {
		return mDelay*mStepsCount;
	}
	
	public void start() {
		mWatcher.onStart();
		mStep=0;
		mStartTime=SystemClock.uptimeMillis();
		// Step 0 runs synchronously on the caller's thread.
		mTask.run();
	}
	
	public void start(float[] minMapping,float[] maxMapping) {
		setValues(minMapping,maxMapping);
		start();
	}
	
	/**
	 * cancel processing
	 */
	public void cancel() {		
		// Removes only the pending step.
		mHandler.removeCallbacks(mTask);
	}
	
	private void processStep(int step,long runTime,boolean lateStep) {
		// bypass steps if setXXX flags are set
		if ((mSkipFirstStep && step==0) || (mSkipLateSteps && lateStep && step<mStepsCount-1)) {
			return;
		}
		// get x as a linear [0,1] relative value of runTime and last step
		float x=(mAdjustStepToTime?((float)runTime)/((float)mDelay):(float)step)/mStepsCount;
		x=Math.min(x,1); // clamp when run time exceeds the duration
		// get y as a linear of x: y=def(x) /!\ def: [0,1] > [0,1]
		float y=mValueConversion.convert(x);
		// for each value mapping compute current value
		for(int i=0;i<mValuesCount;i++) {
			// /!\ no check min<=max
			float min=mMinValues[i];
			float max=mMaxValues[i];
			// e.g. redMinValues: 0, redMaxValues: 128, redCurrentValue: 64 =0+((128-0)*0.5)
			// e.g. redMinValues: 255, redMaxValues: 128, redCurrentValue: 191.5 =255+((128-255)*0.5)
			float m=min+(max-min)*y;
			mValues[i]=m;
		}
		// call watcher
		mWatcher.onRepeat(mValues);
	}
}
