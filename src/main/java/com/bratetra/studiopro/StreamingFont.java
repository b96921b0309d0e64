/*
 * Plays SoundFont regions streamed from an Sf2Stream and mixes them into a float buffer in
 * response to note, controller and pitch events. Each channel holds a region list set by the
 * constructor or configure. note starts one voice per matching region, or releases voices when
 * velocity is zero. cc and pitch only change channel fields, which mix reads at the start of each
 * call. mix steps every active voice through its envelope, interpolation and filter, and adds the
 * result into the target. A channel index is used directly as an array index, so it must stay
 * below SoundFont.CHANNELS.
 */
package com.bratetra.studiopro;

import java.io.File;
import java.io.IOException;

/**
 * SoundFont synthesizer with 17 channels and a fixed pool of 128 voices. Nothing here is
 * synchronized, so calls must not overlap across threads.
 */
final class StreamingFont implements AutoCloseable {
    final Sf2Stream sf2;
    private final int sampleRate;
    private final Channel[] channels = new Channel[SoundFont.CHANNELS];
    private final Voice[] voices = new Voice[128];
    /**
     * Rising counter stamped on each note-on; available uses it to find the oldest voice, and the
     * exclusive-class check uses it to spare voices from the same note.
     */
    private long order;
    StreamingFont(File file,int sampleRate)throws IOException{
        sf2=new Sf2Stream(file); this.sampleRate=sampleRate;
        // Every channel starts on preset 0's regions, so notes sent before configure still find
        // regions.
        Sf2Stream.Region[]initial=sf2.regions(0); for(int i=0;i<channels.length;i++){channels[i]=new Channel(); channels[i].regions=initial;}
        for(int i=0;i<voices.length;i++) voices[i]=new Voice();
    }
    void prepare(int preset){sf2.regions(preset);}
    void configure(int channel,int preset,float volume,float pan){Channel c=channels[channel]; c.regions=sf2.regions(preset); c.volume=volume; c.pan=pan;}
    void mixGain(int channel,float gain){channels[channel].mixGain=gain;}
    void note(int channel,int key,int velocity){
        Channel c=channels[channel];
        // Note-off clears down on every matching voice but releases it only without sustain; held
        // voices are caught later by release(channel,false) when controller 64 drops below 64.
        if(velocity<=0){for(Voice voice:voices) if(voice.sound!=null&&voice.channel==channel&&voice.key==key){voice.down=false; if(!c.sustain)voice.release();} return;}
        long stamp=++order;
        for(Sf2Stream.Region region:c.regions){
            if(key<region.firstKey||key>region.lastKey||velocity<region.firstVelocity||velocity>region.lastVelocity)continue;
            // Stops earlier voices on this channel in the same exclusive class; the stamp check
            // keeps several regions of this same note from cutting each other off.
            if(region.exclusive!=0)for(Voice voice:voices)if(voice.sound!=null&&voice.channel==channel&&voice.sound.exclusive==region.exclusive&&voice.order!=stamp)voice.stop();
            Voice voice=available(); voice.sound=region; voice.channel=channel; voice.key=key; voice.order=stamp; voice.down=true; voice.position=region.start; voice.elapsed=0; voice.ending=-1; voice.filtered=0; voice.level=0;
            // Velocity gain is squared: velocity 64 gives g≈0.504 and g²≈0.254, then times
            // region.gain and 0.72.
            float g=Sf2Stream.clamp(region.fixedVelocity>=0?region.fixedVelocity:velocity,0,127)/127f; voice.velocity=g*g*region.gain*.72f;
            int cents=region.cents+((region.fixedKey>=0?region.fixedKey:key)-region.originalKey)*region.tuning;
            // Playback rate is the sample-rate ratio times 2^(cents/1200), with cents clamped to
            // ±12000; for example a 22050 Hz region at 44100 Hz output, 100 cents up, steps
            // 0.5×1.0595≈0.53 frames.
            voice.step=region.sampleRate/(double)sampleRate*Math.pow(2,Math.max(-12000,Math.min(12000,cents))/1200.0);
            // Release never drops below sampleRate/400 frames, which is 110 frames at 44100 Hz.
            voice.delay=frames(region.delay); voice.attack=frames(region.attack); voice.hold=frames(region.hold); voice.decay=frames(region.decay); voice.release=Math.max(sampleRate/400,frames(region.release));
            // One-pole low-pass coefficient from cutoff 8.176×2^(filter/1200) Hz, capped at
            // 0.47×sampleRate; filter 13500 gives about 19913 Hz, and at 44100 Hz the coefficient
            // is about 0.94.
            voice.coefficient=(float)(1.0-Math.exp(-2*Math.PI*Math.min(sampleRate*.47,8.176*Math.pow(2,region.filter/1200.0))/sampleRate));
        }
    }
    // Picks a free voice, else a releasing one, else the oldest of the same kind.
    private Voice available(){Voice best=voices[0]; for(Voice voice:voices){if(voice.sound==null)return voice; if(voice.ending>=0&&best.ending<0){best=voice;continue;} if(voice.ending<0==(best.ending<0)&&voice.order<best.order)best=voice;} return best;}
    /**
     * Converts timecents to frames: 0 gives one second, 1200 gives two seconds, values up to
     * -11950 give zero, and anything above 8000 is capped at 8000.
     */
    private int frames(int cents){if(cents<=-11950)return 0; return (int)(sampleRate*Math.pow(2,Math.min(8000,cents)/1200.0));}
    /**
     * 14-bit bend centred on 8192; 49152 is 8192×6, so full deflection gives 2^(±1/6), which is
     * two semitones.
     */
    void pitch(int channel,int value){channels[channel].bend=(float)Math.pow(2,(value-8192)/49152.0);}
    void cc(int channel,int controller,int value){
        Channel c=channels[channel];
        // Controller 123 releases even keys still held down, 120 stops voices at once, and 121
        // resets the controller-driven fields and then releases keys that are already up.
        switch(controller){case 7->c.midiVolume=value/127f;case 10->c.midiPan=(value-64)/64f;case 11->c.expression=value/127f;case 64->{c.sustain=value>=64;if(!c.sustain)release(channel,false);}case 120->silence(channel);case 123->release(channel,true);case 121->{c.bend=1;c.expression=1;c.midiVolume=1;c.midiPan=0;c.sustain=false;release(channel,false);}default->{}}
    }
    /**
     * With early false, only voices whose key is up are released; in both modes, sustain keeps
     * them sounding.
     */
    private void release(int channel,boolean early){for(Voice voice:voices)if(voice.sound!=null&&voice.channel==channel&&(early||!voice.down)){voice.down=false;if(!channels[channel].sustain)voice.release();}}
    void silence(int channel){channels[channel].sustain=false;for(Voice voice:voices)if(voice.channel==channel)voice.stop();}
    /**
     * target is interleaved stereo, so frame i adds to target[2i] and target[2i+1]; the caller
     * must clear the buffer because this method only adds.
     */
    void mix(float[]target,int start,int frames){
        for(Voice voice:voices){
            Sf2Stream.Region sound=voice.sound; if(sound==null)continue; Channel c=channels[voice.channel];
            // Bend and gains are read once per call, so controller changes take effect at buffer
            // boundaries.
            double step=voice.step*c.bend; float channelGain=voice.velocity*c.volume*c.midiVolume*c.expression*c.mixGain;
            // Equal-power pan: at pan 0 both sides get about 0.707, and at pan 1 left gets 0.
            float pan=Math.max(-1f,Math.min(1f,sound.pan+c.pan+c.midiPan)); float left=channelGain*(float)Math.sqrt(.5f*(1f-pan)), right=channelGain*(float)Math.sqrt(.5f*(pan+1f));
            // Mode 1 always loops, and mode 3 loops only until release begins.
            boolean loop=sound.mode==1||(sound.mode==3&&voice.ending<0);
            for(int i=start;i<start+frames;i++){
                if(voice.ending>=voice.release||voice.position>=sound.end){voice.stop();break;}
                // During the delay stage the release counter still advances, so a note released
                // early can finish.
                if(voice.elapsed<voice.delay){voice.elapsed++;if(voice.ending>=0)voice.ending++;continue;}
                voice.level=envelope(voice,sound.sustain); long whole=(long)voice.position; long following=whole+1;
                // The interpolation neighbour wraps to loopStart while looping and repeats the
                // last frame at the sample end.
                if(loop&&following>=sound.loopEnd)following=sound.loopStart; else if(following>=sound.end)following=whole;
                float now=sf2.sample(whole), next=sf2.sample(following); float raw=now+(next-now)*(float)(voice.position-whole); voice.filtered+=voice.coefficient*(raw-voice.filtered); float value=voice.filtered*voice.level;
                target[i*2]+=value*left; target[i*2+1]+=value*right; voice.position+=step;
                // The modulo keeps a step larger than the loop length inside the loop.
                if(loop&&voice.position>=sound.loopEnd)voice.position=sound.loopStart+(voice.position-sound.loopEnd)%(sound.loopEnd-sound.loopStart);
            }
        }
    }
    /**
     * Attack ramps linearly, hold stays at 1, and decay falls linearly to sustain; with attack
     * 100, frame 50 gives 0.5.
     */
    private static float envelope(Voice voice,float sustain){
        // The release fades quadratically: with release 1000 and ending 500, progress is 0.5 and
        // the level is releaseFrom×0.25.
        if(voice.ending>=0){float progress=1f-(float)voice.ending++/voice.release; return voice.releaseFrom*progress*progress;}
        int index=voice.elapsed++-voice.delay; if(index<voice.attack)return index/(float)voice.attack; index-=voice.attack; if(index<voice.hold)return 1f; index-=voice.hold; if(index>=voice.decay)return sustain; return 1f-(1f-sustain)*index/voice.decay;
    }
    @Override public void close(){sf2.close();}
    private static final class Channel{
        Sf2Stream.Region[]regions; float volume=1,expression=1,bend=1,midiVolume=1,mixGain=1,pan,midiPan; boolean sustain;
    }
    private static final class Voice{
        /**
         * ending is -1 until release starts and then counts frames since release.
         */
        Sf2Stream.Region sound; int channel,key,delay,attack,hold,decay,release,elapsed,ending; long order; double position,step; float velocity,coefficient,filtered,level,releaseFrom; boolean down;
        void stop(){sound=null;down=false;}
        /**
         * Captures the current level only on the first release, so repeated calls don't restart
         * the fade.
         */
        void release(){if(ending<0){releaseFrom=level;ending=0;}}
    }
}
